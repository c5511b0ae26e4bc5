/*
 * Groups a published REST resource's operations into one entry per distinct path regex built for
 * the given handler name. Each entry maps HTTP method to operation, and entries are ordered by
 * where their path first occurs.
 */
package com.dravivo.integration.rest.publish

import com.dravivo.integration.model.HandlerName
import com.dravivo.integration.model.rest.{ModelPublishedRestServiceOperation, ModelPublishedRestServiceResource}
import com.dravivo.integration.model.services.ModelHttpMethod
import com.dravivo.integration.rest.publish.OperationExtensions.RichModelPublishedRestServiceOperation
import com.dravivo.integration.util.IteratorUtil.RichIterable

import scala.util.matching.Regex

object ResourceExtensions {

  final implicit class RichModelPublishedRestServiceResource(val resource: ModelPublishedRestServiceResource) extends AnyVal {
    /**
     * Example: operations GET a, POST b, PUT a get indices 0, 1, 2. The groups a -> [0, 2] and b
     * -> [1] sort by their first index, so a comes before b.
     */
    def operationsByPath(handlerName: HandlerName): Seq[(Regex, Map[ModelHttpMethod, ModelPublishedRestServiceOperation])] = {
        resource
          .operations
          .zipWithIndex // Remember the order of operations
          .groupBy { case (operation, _) => operation.pathRegexString(handlerName) }
          .toVector
          // Keep paths in the order of their first operation
          .sortBy { case (_, values) => values.head._2 }
          .map { case (regexString, values) =>
            (regexString.r, values.toBreakoutMap { case (operation, _) => operation.httpMethod -> operation })
          }
      }
    }
}

package com.dravivo.integration.rest.publish

import com.dravivo.integration.model.HandlerName
import com.dravivo.integration.model.rest.ModelPublishedRestServiceOperation

object OperationExtensions {

  implicit class RichModelPublishedRestServiceOperation(val operation: ModelPublishedRestServiceOperation)
      extends AnyVal
  {
    /**
     * For remaining path "orders/{id}" with parameter id, this gives "^orders/([^/]+)/?$":
     * anchored at both ends, trailing slash optional.
     */
    def pathRegexString(handlerName: HandlerName): String = {
      val path = handlerName.remainingPath(operation)

      // Each {name} placeholder becomes a capturing group for one path segment.
      val pattern = operation.parameters.foldLeft(path) { case (p, parameter) =>
        p.replace(s"{${parameter.name}}", ParameterRegex)
      }

      "^" + pattern + "/?$"
    }
  }

  // Matches a single path segment.
  val ParameterRegex: String = """([^/]+)"""
}

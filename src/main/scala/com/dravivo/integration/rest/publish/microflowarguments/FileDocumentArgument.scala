/*
 * Turns optional raw request bytes into an object of the microflow parameter's declared type,
 * which serves as a file document. The object is created first, and the bytes are then stored as
 * its content when present. An exception from either step ends up in the returned Try instead of
 * escaping.
 */
package com.dravivo.integration.rest.publish.microflowarguments

import java.io.ByteArrayInputStream

import com.dravivo.basis.value.{DravivoValue, ObjectValue}
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.rest.publish.RestOperationParameter
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.IContext

import scala.util.Try

class FileDocumentArgument(context: IContext, integration: InternalIntegration, logger: ILogNode) {
  def apply(parameter: RestOperationParameter,
            requestContent: Option[Array[Byte]]): Try[Option[DravivoValue]] = {
    val objectType = parameter.dataType.getObjectType

    if (logger.isTraceEnabled) {
      logger.trace(s"Creating an instance of '$objectType' for microflow parameter '${parameter.microflowParameterName}' (operation parameter '${parameter.name}').")
    }

    Try {
      val fileDocument = integration.core.instantiate(context, objectType)

      // With None the document is still created, only without stored content.
      requestContent.foreach(content => {
        integration.core.storeFileDocumentContent(context, fileDocument, new ByteArrayInputStream(content))
      })

      Some(ObjectValue.of(fileDocument))
    }
  }
}

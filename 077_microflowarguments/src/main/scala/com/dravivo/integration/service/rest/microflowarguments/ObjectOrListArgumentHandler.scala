/*
 * Turns a request body into a microflow argument by running an import mapping over it. The
 * Content-Type header chooses XML or JSON parsing, and an unrecognised type fails with a
 * BodyParseException. The imported objects become a list value or a single object value, depending
 * on whether the parameter's type is a list.
 */
package com.dravivo.integration.service.rest.microflowarguments

import java.io.ByteArrayInputStream

import com.dravivo.http.HttpHeaders
import com.dravivo.integration.model.microflows.ModelContentType
import com.dravivo.integration.model.rest.ModelRestOperationParameterType
import com.dravivo.integration.model.{ListValue, DravivoValue, ObjectValue}
import com.dravivo.integration.service.rest.BodyParseException
import com.dravivo.m2ee.api.IMxRuntimeRequest

import scala.util.{Failure, Try}

case class ObjectOrListArgumentHandler(r: OperationMicroflowContext, importMapping: String) {
  def apply(): Try[Option[DravivoValue]] = {
    if (r.logger.isDebugEnabled)
      r.logger.debug(s"Running import mapping for parameter '${r.paramName}' of type '${r.dataType.getObjectType}'.")
    val modelContentType = getModelContentType(r.request)
    if (modelContentType.isEmpty) {
      Failure(BodyParseException("Unsupported Content-Type header.", ModelRestOperationParameterType.BODY, None))
    } else {
      // The last argument requests a single result only for non-list parameters, and the Try turns
      // any exception from the import into a Failure.
      val importedValue = Try(r.integration.doImportStream(
        r.context, new ByteArrayInputStream(r.requestContent), importMapping, None, -1, false, modelContentType,
        !r.dataType.isList
      ))

      importedValue.map { value =>
        if (r.dataType.isList)
          Some(ListValue(value))
        else if (value.isEmpty)
          None
        else
          Some(ObjectValue(value.head))
      }
    }
  }

  private def getModelContentType(request: IMxRuntimeRequest): Option[ModelContentType] = {
    // A missing header gives None, so nothing matches and apply fails.
    val contentType = Option(request.getHeader(HttpHeaders.`Content-Type`)).map(_.takeWhile(_ != ';').trim)

    contentType collectFirst {
      // Parameters such as "; charset=utf-8" are dropped before the media type is compared.
      // The suffix checks are case-sensitive.
      case ct if ct.equalsIgnoreCase("application/xml") || ct.equalsIgnoreCase("text/xml") ||
        ct.endsWith("+xml") => ModelContentType.XML
      // For example, "application/vnd.api+json" maps to JSON.
      case ct if ct.equalsIgnoreCase("application/json") || ct.endsWith("+json") => ModelContentType.JSON
    }
  }
}

/*
 * Turns one multipart form field of a request into an optional Dravivo value, reading the part as
 * raw bytes for object-typed parameters and as text otherwise.
 */
package com.dravivo.integration.service.rest.microflowarguments

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.DravivoValue
import com.dravivo.integration.model.rest.ModelRestOperationParameterType
import com.dravivo.integration.service.rest.{ FormParseException, RestOperationParameter }
import com.dravivo.integration.util.InputStreamUtil.RichInputStream
import com.dravivo.integration.util.StringUtil.RichString
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.systemwideinterfaces.core.{ IContext, IDataType }

import java.io.InputStream
import javax.servlet.http.Part
import scala.util.{ Failure, Try }

object FormArgument {

  def apply(
    parameter: RestOperationParameter,
    request: IMxRuntimeRequest,
    context: IContext,
    integration: InternalIntegration,
    logger: ILogNode
  ): Try[Option[DravivoValue]] = {
    // A throwing getPart and a null part both become None, so an absent field reaches the match as
    // an empty option, not an error.
    val optPart: Option[InputStream] = Try(Option(request.getHttpServletRequest.getPart(parameter.name))).toOption.flatten
      .map((p: Part) => p.getInputStream)

    (parameter.dataType.getType, optPart) match {
      case (IDataType.DataTypeEnum.Object, part: Option[InputStream]) =>
        // A missing part becomes an empty byte array, so the file-document builder still runs and
        // handles zero bytes itself.
        val value = part.map(_.readAllBytes()).getOrElse(Array.emptyByteArray)
        new FileDocumentArgument(context, integration, logger).apply(parameter, value)

      case (_, part: Option[InputStream]) =>
        // Text that fails to read is dropped by toOption, so the parser sees None just as for an
        // absent field.
        ParseArgumentValue(
          part.flatMap(_.mkString.toOption),
          parameter.dataType,
          ModelRestOperationParameterType.FORM
        )
      case _ =>
        Failure(
          new FormParseException(
            "Some FORM argument are missing from the requests",
            s"${parameter.name} with type ${parameter.dataType.getObjectType} is missing from the body"
          )
        )
    }
  }
}

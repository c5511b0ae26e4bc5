/*
 * Reads one named part of the request as a form argument and turns it into a microflow value.
 * Object-typed parameters get the part's bytes as a file document. Any other type reads the part
 * as text and parses it as a FORM value.
 */
package com.dravivo.integration.rest.publish.microflowarguments

import com.dravivo.basis.value.DravivoValue
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.rest.ModelRestOperationParameterType
import com.dravivo.integration.rest.publish.RestOperationParameter
import com.dravivo.integration.util.InputStreamUtil.RichInputStream
import com.dravivo.integration.util.StringUtil.RichString
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum

import scala.util.Try

object FormArgument {
  def apply(parameter: RestOperationParameter,
            request: IMxRuntimeRequest,
            context: IContext,
            integration: InternalIntegration,
            logger: ILogNode): Try[Option[DravivoValue]] = {
    // A missing part and any exception thrown while looking it up both end as None, so lookup
    // failures are never reported.
    val part = Try(Option(request.getHttpServletRequest.getPart(parameter.name)))
      .toOption
      .flatten
      .map(_.getInputStream)

    parameter.dataType.getType match {
      case DataTypeEnum.Object =>
        val value = part.map(stream => stream.readAllBytes)

        new FileDocumentArgument(context, integration, logger).apply(parameter, value)
      case _ =>
        val value = part
          .flatMap(_.mkString.toOption)

        ParseArgumentValue(value, parameter, ModelRestOperationParameterType.FORM)
    }
  }
}

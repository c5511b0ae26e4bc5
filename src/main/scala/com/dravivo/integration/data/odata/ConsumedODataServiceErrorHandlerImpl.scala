/*
 * Runs a named error-handling microflow and turns its outcome into an exception. executeMicroflow
 * passes the HTTP response as a Dravivo object only when the microflow declares a parameter of the
 * HTTP response type, and returns the microflow's result as an optional message.
 * handleErrorPartial prefers that message as a UserException, and otherwise builds a status-based
 * runtime exception when a response exists. handleError adds a generic fallback.
 */
package com.dravivo.integration.data.odata

import com.dravivo.basis.component.LocalComponent
import com.dravivo.http.ConsumedHttpResponse
import com.dravivo.integration.model.constants.SystemModuleConstants
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IContext, UserException}

class ConsumedODataServiceErrorHandlerImpl(errorHandlingMicroflow: String, localComponent: LocalComponent)
  extends ConsumedODataServiceErrorHandler {
  protected def executeMicroflow(context: IContext, httpResponse: Option[ConsumedHttpResponse]): Option[String] = {
    val httpResponseArgumentName = getArgumentName(SystemModuleConstants.HTTP_RESPONSE)
    val microflow = localComponent.core.microflowCall(errorHandlingMicroflow)
    val microflowResult = httpResponseArgumentName.fold(microflow) { argumentName =>
      val mxResponse = httpResponse.map(response =>
        ConsumedHttpResponse.asDravivoObject(localComponent.core, context, response, response.stringContent)
      )
      // When there is no response, the parameter is still set, to null.
      microflow.withParam(argumentName, mxResponse.orNull)
    }
    Option(microflowResult.execute(context))
  }
  override def handleError(context: IContext, httpResponse: Option[ConsumedHttpResponse]): Throwable =
    handleErrorPartial(context, httpResponse).getOrElse(new DravivoRuntimeException("Error while consuming OData service"))
  def handleErrorPartial(context: IContext, httpResponse: Option[ConsumedHttpResponse]): Option[Throwable] = {
    val errorHandlerMicroflowResult = executeMicroflow(context, httpResponse)
    // With neither a message nor a response, for example a transport failure and a microflow
    // returning null, the result is None.
    PartialFunction.condOpt((errorHandlerMicroflowResult, httpResponse)) {
      case (Some(message), _) =>
        new UserException(UserException.ExceptionCategory.Custom, message)
      case (_, Some(response)) =>
        new DravivoRuntimeException(
          s"The OData endpoint returned ${response.statusCode} ${response.reasonPhrase}. " +
            "Set log level to Trace to see the corresponding URI."
        )
    }
  }
  private def getArgumentName(objectType: String) =
    localComponent.microflowEngine
      .getMicroflowInputParameterTypes(errorHandlingMicroflow)
      .collectFirst {
        // The first declared parameter whose object type matches is used; when none matches, the
        // microflow runs without arguments.
        case (name, dataType) if dataType.getObjectType == objectType => name
      }
}

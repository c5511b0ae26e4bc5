/*
 * Defines the contract for turning a failed OData call into an exception. It builds a handler only
 * when the configured error-handling microflow name, passed through toOption, yields a value;
 * otherwise callers get None and use their own default errors.
 */
package com.dravivo.integration.data.odata

import com.dravivo.basis.component.LocalComponent
import com.dravivo.http.ConsumedHttpResponse
import com.dravivo.integration.util.StringUtil._
import com.dravivo.systemwideinterfaces.core.IContext

trait ConsumedODataServiceErrorHandler {
  def handleError(context: IContext, httpResponse: Option[ConsumedHttpResponse]): Throwable

  def handleErrorPartial(context: IContext, httpResponse: Option[ConsumedHttpResponse]): Option[Throwable]
}

object ConsumedODataServiceErrorHandler {
  def apply(
    errorHandlingMicroflow: String,
    localComponent: LocalComponent
  ): Option[ConsumedODataServiceErrorHandlerImpl] =
    errorHandlingMicroflow.toOption.map(microflowName =>
      new ConsumedODataServiceErrorHandlerImpl(microflowName, localComponent)
    )
}

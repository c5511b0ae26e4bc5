/*
 * Sends an OData request for a microflow and records every HTTP response it gets in the microflow
 * scope. apply builds an Accept-Language value from the context language and wraps the request so
 * each attempt carries it. It then runs the request through CallWithRetry's OData error handling.
 * Successful results from handleSuccess are discarded. Non-OData errors are rethrown, and OData
 * error responses are stored before being passed to handleFailure.
 */
package com.dravivo.integration.data

import akka.http.scaladsl.model.headers.`Accept-Language`
import com.dravivo.basis.action
import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.value.ObjectValue
import com.dravivo.http.{ConsumedHttpResponse, HttpHeaders}
import com.dravivo.integration.data.odata.CallWithRetry.Result._
import com.dravivo.integration.data.odata.{CallWithRetry, ConsumedODataService, HttpRequest, ServiceProvidesFeed}
import com.dravivo.integration.model.constants.MicroflowActionConstants
import com.dravivo.integration.util.StringUtil.RichString
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.systemwideinterfaces.DravivoRuntimeException

class CallHandler(core: InternalCore, requestFactory: ServiceProvidesFeed, callWithRetry: CallWithRetry) {

  def apply[T](microflow: Microflow,
               service: ConsumedODataService,
               request: HttpRequest,
               handleSuccess: ConsumedHttpResponse => T,
               handleFailure: ODataErrorResponse => Unit): Unit = {
    // A code such as "en_US" becomes "en-US, en;q=0.5, *;q=0.1". A code with no subtag throws
    // before any request is sent.
    val acceptLanguage = core.getLanguage(microflow.getContext).getCode.splitOnFirst('_') match {
      case (tag, Some(subtag)) =>
        s"$tag-$subtag, $tag;q=0.5, *;q=0.1"
      case _ =>
        throw new DravivoRuntimeException("Invalid language code")
    }

    // Called by withODataErrorHandling with extra headers, and merged with the Accept-Language
    // default before the request is sent.
    def internalCall(extraHeaders: HttpHeaders) = {
      val newHeaders = extraHeaders.setDefault(`Accept-Language`.name, acceptLanguage)
      val newRequest = request.withHeaders(newHeaders)

      // On success, handleSuccess runs before the response is stored, so if it throws, the
      // latest-response variable is not updated for this response.
      requestFactory.fromService(service).call(newRequest)({ resp =>
        val ret = handleSuccess(resp)
        setLatestHttpResponse(core, microflow, resp)
        ret
      }, { resp =>
        setLatestHttpResponse(core, microflow, resp)
      })
    }

    callWithRetry.withODataErrorHandling(action.user.toContext(microflow.getContext), service)(internalCall) match {
      case SuccessfulResponse(_)     =>
      case Error(ex)                 => throw ex
      case r: ODataErrorResponse     => onODataError(microflow, r, handleFailure)
    }
  }

  /**
   * Overwrites the latest-response variable, so only the most recent response is kept.
   */
  private def setLatestHttpResponse(core: InternalCore, microflow: Microflow, response: ConsumedHttpResponse): Unit = {
    microflow.getScope.setVariable(
      MicroflowActionConstants.LATEST_HTTP_RESPONSE,
      ObjectValue.of(
        ConsumedHttpResponse
          .asDravivoObject(core, microflow.getContext, response, response.stringContent)
      )
    )
  }

  private def onODataError(microflow: Microflow,
                           oDataError: ODataErrorResponse,
                           handleFailure: ODataErrorResponse => Unit): Unit = {
    // The response is stored first so that handleFailure runs with the latest-response variable
    // already set.
    setLatestHttpResponse(core, microflow, oDataError.response)
    handleFailure(oDataError)
  }
}

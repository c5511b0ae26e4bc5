/*
 * Bundles an optional HTTP request object, an optional HTTP response, argument objects, the
 * context they live in and lazily evaluated body bytes. It can copy the request or response into
 * another context. Each copy method builds a fresh CloneHttpMessage from the bundle's own context
 * to the destination. The result is None when the message is absent or the clone yields None.
 */
package com.dravivo.integration.http

import com.dravivo.basis.component.InternalCore
import cats.Eval
import com.dravivo.basis.value.ObjectValue
import com.dravivo.integration.rest.publish.HttpResponse
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

case class HttpMicroflowParameterBundle(httpRequest: Option[IDravivoObject],
                                        httpResponse: Option[HttpResponse],
                                        arguments: Iterable[IDravivoObject],
                                        context: IContext,
                                        content: Eval[Array[Byte]]) {
  def copyHttpResponse(destinationContext: IContext, core: InternalCore): Option[ObjectValue] = {
    val cloneHttpMessage = new CloneHttpMessage(context, destinationContext, core)
    // The response is cloned through its httpResponseObject rather than the HttpResponse wrapper
    // itself.
    httpResponse.flatMap(response => cloneHttpMessage(response.httpResponseObject))
  }

  def copyHttpRequest(destinationContext: IContext, core: InternalCore): Option[ObjectValue] = {
    val cloneHttpMessage = new CloneHttpMessage(context, destinationContext, core)
    httpRequest.flatMap(request => cloneHttpMessage(request))
  }
}

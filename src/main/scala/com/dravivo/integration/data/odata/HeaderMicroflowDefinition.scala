package com.dravivo.integration.data.odata

import com.dravivo.basis.component.{InternalCore, MicroflowCall}
import com.dravivo.http.{ConsumedHttpResponse, UnauthorizedHttpResponse}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

import scala.jdk.CollectionConverters._

/**
 * The microflow that gives the headers of each call to a service, as a list of System.HttpHeader
 * objects; after a 401 it is given that response in its HttpResponse parameter, if it has one.
 */
class HeaderMicroflowDefinition(call: MicroflowCall, httpResponseArg: Option[String], core: InternalCore) {
  def execute(context: IContext, response: Option[UnauthorizedHttpResponse]): Vector[IDravivoObject] = {
    val withResponse = httpResponseArg.fold(call) { arg =>
      call.withParam(arg, response.map {
        case r: ConsumedHttpResponse => ConsumedHttpResponse.asDravivoObject(core, context, r, r.stringContent)
        case r => ConsumedHttpResponse.asDravivoObject(core, context, ConsumedHttpResponse(r.statusCode, "", r.headers, None), None)
      }.orNull)
    }
    Option(withResponse.execute[java.util.List[IDravivoObject]](context)).map(_.asScala.toVector).getOrElse(Vector.empty)
  }
}

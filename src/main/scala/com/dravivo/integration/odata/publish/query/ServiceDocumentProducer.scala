package com.dravivo.integration.odata.publish.query

import akka.http.scaladsl.model.{ContentType, ContentTypes, HttpCharsets, MediaType}
import com.dravivo.basis.action.Context
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.IntegrationConstants
import com.dravivo.integration.data.odata.HttpResponse.HttpResponse
import com.dravivo.integration.data.odata.{HttpResponse => Response}
import com.dravivo.integration.model.odata.{DataEntity, PublishedODataService}
import com.dravivo.integration.model.rest.ModelPublishedODataVersion
import com.dravivo.integration.odata.publish.{HttpRequest, ODataModule}
import com.dravivo.integration.rest.publish.{ResponseType, StringContentResponse}
import com.dravivo.integration.util.UriUtil
import com.dravivo.integration.xml.XmlNamespaces
import spray.json._

/** The service document: the entity sets of the service that the user may see. */
class ServiceDocumentProducer(module: ODataModule, request: HttpRequest, service: PublishedODataService) extends RestResultProducer {

  private def serviceRoot: String =
    UriUtil.concat(UriUtil.concat(request.rootUrl(module.integration.http), IntegrationConstants.ODataHandler), service.model.path + "/")

  def produce(context: Context): HttpResponse[ResponseType] = Response {
    val sets = service.entities.filter(_.hasMetaDataAccess(context))
    service.model.oDataVersion() match {
      case ModelPublishedODataVersion.ODATA4 => StringContentResponse(json(sets), ContentTypes.`application/json`,
        HttpHeaders(HttpHeaders.`OData-Version` -> "4.0"))
      case ModelPublishedODataVersion.ODATA3 => StringContentResponse(xml(sets),
        ContentType(MediaType.applicationWithFixedCharset("atomsvc+xml", HttpCharsets.`UTF-8`)), HttpHeaders(Seq("DataServiceVersion" -> "3.0")))
    }
  }

  private def json(sets: Seq[DataEntity]): String = JsObject(
    "@odata.context" -> JsString(serviceRoot + "$metadata"),
    "value" -> JsArray(sets.map(e => JsObject("name" -> JsString(e.model.path), "kind" -> JsString("EntitySet"),
      "url" -> JsString(e.model.path))).toVector)
  ).compactPrint

  private def xml(sets: Seq[DataEntity]): String =
    """<?xml version="1.0" encoding="utf-8"?>""" +
      <service xmlns="http://www.w3.org/2007/app" xmlns:atom={XmlNamespaces.ATOM_NAMESPACE} xml:base={serviceRoot}>
        <workspace>
          <atom:title>Default</atom:title>
          {sets.map(e => <collection href={e.model.path}><atom:title>{e.model.path}</atom:title></collection>)}
        </workspace>
      </service>.toString
}

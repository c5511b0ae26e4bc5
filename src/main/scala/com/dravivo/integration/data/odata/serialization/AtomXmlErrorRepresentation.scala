package com.dravivo.integration.data.odata.serialization

import akka.http.scaladsl.model.{HttpCharsets, MediaTypes}
import akka.http.scaladsl.server.ContentNegotiator.Alternative
import akka.http.scaladsl.server.ContentNegotiator.Alternative.ContentType
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.data.odata.ErrorResponse
import com.dravivo.integration.data.odata.serialization.ODataErrorRepresentation.errorLanguage
import com.dravivo.integration.xml.XmlNamespaces

/**
  * An OData error representation formatted as XML.
  */
private[serialization] object AtomXmlErrorRepresentation extends ODataErrorRepresentation {
  override val contentType: ContentType = Alternative(MediaTypes.`application/xml` withCharset HttpCharsets.`UTF-8`)
  override val extraHeaders: HttpHeaders = HttpHeaders()
  override def apply(errorResponse: ErrorResponse): String = {
    val xml = <error xmlns={ XmlNamespaces.DATASERVICES_METADATA_NAMESPACE }>
                <code>{ errorResponse.code }</code>
                <message xml:lang={ errorLanguage }>{ errorResponse.message }</message>
              </error>
    return xml.toString()
  }
}

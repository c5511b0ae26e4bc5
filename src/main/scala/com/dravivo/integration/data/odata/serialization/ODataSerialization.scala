/*
 * Defines how OData entries and feeds are written to a Writer, together with the content type,
 * extra headers and error representation that go with them. The companion picks an implementation
 * from the published service model's OData version: Atom XML for version 3 and JSON for version 4.
 */
package com.dravivo.integration.data.odata.serialization

import java.io.Writer

import akka.actor.ActorSystem
import akka.http.scaladsl.model.ContentType
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.data.odata.representation.ODataResponseContext
import com.dravivo.integration.data.odata._
import com.dravivo.integration.data.odata.query.ODataQuery
import com.dravivo.integration.data.odata.serialization.xml.{FailOnIllegalChar, ReplaceIllegalChars}
import com.dravivo.integration.model.odata.PublishedODataService
import com.dravivo.integration.model.rest.ModelPublishedODataVersion
import com.dravivo.logging.ILogNode

trait ODataSerialization {
  def contentType(query: ODataQuery): ContentType

  def extraHeaders: HttpHeaders

  def errorRepresentation: ODataErrorRepresentation

  def apply(entry: Entry, responseContext: ODataResponseContext, writer: Writer): Unit

  def apply(feed: Feed, responseContext: ODataResponseContext, writer: Writer): Unit
}

object ODataSerialization {
  /**
    * Return an `ODataSerialization` instance for `service` with incoming OData version `oDataVersion`.
    */
  def apply(service: PublishedODataService, oDataVersion: OData4Version, logger: ILogNode)(implicit actorSystem: ActorSystem): ODataSerialization = {

    service.model.oDataVersion() match {
      case ModelPublishedODataVersion.ODATA3 =>
        // Only the Atom XML path takes an illegal-character policy. When the model does not ask
        // for replacement, FailOnIllegalChar is used, which creates no handler.
        val policy = if (service.model.replaceIllegalChars()) new ReplaceIllegalChars(logger) else FailOnIllegalChar
        new AtomXmlSerialization(policy)
      // The incoming oDataVersion is passed on only here; the XML branch does not use it.
      case ModelPublishedODataVersion.ODATA4 => json(oDataVersion)
    }
  }

  def json(oDataVersion: OData4Version): JsonSerialization = new JsonSerialization(oDataVersion)
}

/*
 * Serializes an OData query result as Atom XML. It builds a Representation from the query and base
 * URI, turns the rows into either a single entry or a feed, and passes that to XmlRepresentation
 * to write to the given writer. Any exception raised along the way is logged, and a 500 error
 * document from AtomXmlErrorRepresentation is written to the same writer instead.
 */
package com.dravivo.integration.rest.odata.representation

import java.io.Writer

import com.dravivo.datastorage.Row
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.rest.ModelPublishedODataService
import com.dravivo.integration.rest.query.ODataQuery
import com.dravivo.integration.xml.{FailOnIllegalChar, IllegalCharPolicy}
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.IContext

class AtomXmlRepresentation(integration: InternalIntegration,
                            logger: ILogNode,
                            service: ModelPublishedODataService) {

  def generate(context: IContext,
               baseServiceUri: String,
               dataQuery: ODataQuery,
               rowIterator: Iterator[Row],
               writer: Writer,
               inlineCount: Long,
               nextPageInfo: Option[(String, Long)] = None,
               policy: IllegalCharPolicy = FailOnIllegalChar) {
    try {
      val representation =
        new Representation(integration, service, context, dataQuery, baseServiceUri)

      // An entry query uses only the first row; when the iterator is empty, this branch writes
      // nothing at all.
      if (dataQuery.isEntry) {
        if (rowIterator.hasNext) {
          val entry = representation.entry(dataQuery.resource, rowIterator.next())
          XmlRepresentation(entry, baseServiceUri, writer, policy)
        }
      } else {
        // The count is passed to the feed only when the query asks for an inline count; otherwise
        // the inlineCount argument is ignored.
        val count = if (dataQuery.isInlineCount) Some(inlineCount) else None
        val title = dataQuery.resource.getPath
        val feed = representation.feed(dataQuery.resource, title, rowIterator, count, nextPageInfo)
        XmlRepresentation(feed, baseServiceUri, writer, policy)
      }
    } catch {
      case e: Exception =>
        logger.error("Exception occurred while serializing OData response.", e)
        new AtomXmlErrorRepresentation(integration, logger)
          .generateErrorRepresentation(
            500,
            "Exception occurred while processing OData request.",
            writer
          )
    }
  }

}

/*
 * Answers an OData query on a published resource by first checking that the caller's session may
 * read the resource's entity metadata, then writing either a plain-text count or an Atom XML feed
 * or entry. The handle method builds the OData base URI and a data-storage execution context, then
 * branches on query.isCount. Data queries stream rows from storage straight into the Atom
 * representation, using the illegal-character policy the service selects. Both paths write through
 * response.log under the "OData" label.
 */
package com.dravivo.integration.rest.query

import java.nio.charset.StandardCharsets

import akka.http.scaladsl.model._
import com.dravivo.datastorage.ExecutionContext
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.rest.ModelPublishedODataService
import com.dravivo.integration.rest.MxRuntimeResponseUtil.RichIMxRuntimeResponse
import com.dravivo.integration.rest._
import com.dravivo.integration.rest.odata.representation.AtomXmlRepresentation
import com.dravivo.integration.service.{ResourceNotFoundResponse}
import com.dravivo.integration.util.UriUtil
import com.dravivo.integration.xml._
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import com.dravivo.systemwideinterfaces.core.IContext

class DataQueryHandler(override val service: ModelPublishedODataService, integration: InternalIntegration, logger: ILogNode, val query: ODataQuery)
  extends RestQuery(service) {

  /**
   * Chosen once per handler from the service setting and handed to the Atom generator, which
   * either replaces illegal XML characters with logging or fails on them.
   */
  private val policy: IllegalCharPolicy = if (service.getReplaceIllegalChars) new ReplaceIllegalChars(logger) else FailOnIllegalChar

  private val representation = new AtomXmlRepresentation(integration, logger, service)

  private val NO_CONTENT = 204

  override def handle(context: IContext, request: IMxRuntimeRequest, response: IMxRuntimeResponse): Unit = {
    val resource = query.resource

    val entity = integration.core.getMetaObject(resource.getDataEntity.getEntity)
    // A caller without metadata access gets the same not-found response as for a missing resource,
    // with only a warning logged.
    if (!entity.hasMetaDataAccess(context)) {
      logger.warn(s"User '${context.getSession.getUserName}' tried accessing resource" +
        s" '${resource.getPath}' in service '${service.getPath}' but has no user roles for this resource.")

      throw ODataException.apply(ResourceNotFoundResponse(s"Resource not found for '${resource.getPath}'."))
    }

    val rootUrl = integration.http.getRootUrl(request)
    val baseUri = UriUtil.concat(rootUrl, "odata/")

    val executionContext = integration.dataStorageConverters.asExecutionContext(context)

    if (query.isCount) {
      handleCountQuery(context, executionContext, response)
    } else {
      handleDataQuery(context, executionContext, baseUri, request, response)
    }
  }

  private def handleDataQuery(context: IContext, executionContext: ExecutionContext,
                              baseUri: String, request: IMxRuntimeRequest,
                              response: IMxRuntimeResponse): Unit = {

    // The inline count runs a separate query over countXpath without limit or offset, so it
    // reports all matching rows rather than the page size; -1 is passed on when no inline count is
    // requested.
    val count = if (query.isInlineCount) {
      val countqb = integration.dataStorage.query(executionContext, query.countXpath)
        .limitXPath
      countqb.single[Long]()
    } else {
      -1L
    }

    // Only the columns needed for the selection, expansions and published associations are
    // fetched.
    val columns = ODataUtil
      .getRequiredColumns(context, integration, query.publishAssociations,
        query.resource, query.selection, query.expand)

    val qb = integration.dataStorage.query(executionContext, query.xpath)
      .limit(query.queryLimit)
      .offset(query.offset)
      .sorts(query.sortColumns)
      .columns(columns)
      .limitXPath

    qb.withStream(rowIterator => {
      // A feed is written even when it has no rows; only an entry query with no matching row
      // reaches the else branch.
      if (rowIterator.hasNext || !query.isEntry) {
        setAtomContentType(response)
        response.setCharacterEncoding(StandardCharsets.UTF_8.toString)
        response.setStatus(200)

        response.log(logger, "OData") { writer =>
          val baseServiceUri = UriUtil.concat(baseUri, service.getPath + "/")
          val nextPageInfo = query.nextPageInfo(request, baseUri)

          representation.generate(context, baseServiceUri, query, rowIterator,
            writer, count, nextPageInfo, policy)
        }
      } else {
        // Entry or navigation not found.
        // Nothing to return, so we will return 404 (or 204 if a valid entry point was hit).
        val status = if (query.resourcePathHasNavigation) NO_CONTENT else 404
        response.setStatus(status)
      }
    })

  }

  private def setAtomContentType(response: IMxRuntimeResponse): Unit = {
    // For an entry query this yields application/atom+xml with type=entry and charset UTF-8.
    val specificType = if (query.isEntry) "entry" else "feed"
    response.setContentType(MediaTypes.`application/atom+xml`.withParams(Map("type" -> specificType)).withCharset(HttpCharsets.`UTF-8`))
  }

  private def handleCountQuery(context: IContext, executionContext: ExecutionContext,
                               response: IMxRuntimeResponse): Unit = {
    response.setContentType(ContentTypes.`text/plain(UTF-8)`)

    // Unlike the inline count, this count applies query.limit and query.offset.
    val countqb = integration.dataStorage.query(executionContext, query.countXpath)
      .limit(query.limit)
      .offset(query.offset)
      .limitXPath

    val count = countqb.single[Long]()
    logger.trace(s"Returned count query result: '${count.toString}'")

    response.log(logger, "OData") { writer =>
      // Write failures are logged, not rethrown, and the writer is closed in every case.
      try {
        writer.write(count.toString)
        writer.flush()
      } catch {
        case e: Exception => {
          logger.error("Exception occurred while serializing OData response.", e)
        }
      } finally {
        writer.close()
      }
      ()
    }
  }

}

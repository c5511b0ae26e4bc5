/*
 * Serves a REST read as JSON. It parses the URI into a DataQuery and checks metadata access on the
 * resource's entity. It then runs the query's XPath against data storage with only the needed
 * columns and streams the rows to JsonRepresentation. A RestException keeps its own status and
 * message, any other exception becomes a 500 with a fixed message, and both are written as JSON
 * error bodies.
 */
package com.dravivo.integration.rest.basic

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.rest.{RestException, RestModule, RestUtil}
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import com.dravivo.systemwideinterfaces.core.IContext

class BasicRestModule(integration: InternalIntegration, logger: ILogNode) extends RestModule(integration, logger) {

  private val representation = new JsonRepresentation(integration, logger)

  override def handle(context: IContext, request: IMxRuntimeRequest, response: IMxRuntimeResponse) {

    try {

      // Success headers are set before any work; handleException overwrites charset, content type
      // and status when something fails.
      response.setCharacterEncoding(charset.toString)
      response.setContentType(RestModule.MEDIA_TYPE_APPLICATION_JSON)
      response.setStatus(200)

      val query = new BasicRestUriParser(integration, logger).parse(context, request)

      val entity = integration.core.getMetaObject(query.resource.getDataEntity.getEntity)

      // An entity the caller has no metadata access to is reported with the same 404 as a missing
      // resource.
      if (!entity.hasMetaDataAccess(context)) {
        throw new RestException(404, RestModule.RESOURCE_NOT_FOUND_TEXT.format(query.resource.getPath))
      }

      val executionContext = integration.dataStorageConverters.asExecutionContext(context)

      // Restricting the query to the required columns keeps the fetched rows to what the
      // representation writes.
      val columns = RestUtil.getRequiredColumns(context, integration, query)
      val qb = integration.dataStorage.query(executionContext, query.xpath)
        .columns(columns: _*)

      // Rows are written to the response writer while the stream is open; isSingleResult tells the
      // representation whether one object or a list is expected.
      qb.withStream { rowIterator =>
        rowIterator.hasNext
        representation.generateRepresentation(entity, query.resource, context, rowIterator, query.isSingleResult,
        response.getWriter)
      }
    } catch {
      case restException: RestException =>
        logger.error("Exception occurred while processing REST request.", restException)
        handleRestException(restException, response)

      // Only the fixed text reaches the client here, while the full exception goes to the log.
      case exception: Exception =>
        logger.error("Exception occurred while processing REST request.", exception)
        handleException(500, "Exception occurred while processing REST request.", response)
    }
  }

  private def handleRestException(restException: RestException, response: IMxRuntimeResponse) {
    handleException(restException.httpStatusCode, restException.errorMessage, response)
  }

  def handleException(httpStatusCode: Int, message: String, response: IMxRuntimeResponse) {

    response.setCharacterEncoding(charset.toString)
    response.setContentType(RestModule.MEDIA_TYPE_APPLICATION_JSON)
    response.setStatus(httpStatusCode)

    // A 401 also carries a Basic WWW-Authenticate header, which per HTTP asks the client for basic
    // credentials.
    if (httpStatusCode == 401) {
      response.addHeader("WWW-Authenticate", "Basic")
    }

    representation.generateErrorRepresentation(httpStatusCode, message, response.getWriter)
  }
}

/*
 * Turns a parsed OData path into a handler for one request: the companion picks a RestQuery
 * subclass by path kind, and the caller then passes the request and response to handle.
 */
package com.dravivo.integration.rest.query

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.odata.{ODataMetadataPath, ODataPath, ODataQueryPath, ODataServicePath}
import com.dravivo.integration.model.rest.ModelPublishedODataService
import com.dravivo.integration.rest.odata.uriparser.ODataUriParser
import com.dravivo.integration.rest.odata.{ODataMetadataQuery, ODataPathParser, ODataServiceQuery}
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import com.dravivo.systemwideinterfaces.core.IContext

import scala.util.{Failure, Success, Try}

abstract class RestQuery(val service: ModelPublishedODataService) {

  /**
   * Declares no result, so each subclass answers only by writing to response.
   */
  def handle(context: IContext, request: IMxRuntimeRequest, response: IMxRuntimeResponse)

}

object RestQuery {
  def apply(oDataPath: ODataPath, integration: InternalIntegration, logger: ILogNode, context: IContext): Try[RestQuery] =
    oDataPath match {
      case p: ODataServicePath =>
        Success(new ODataServiceQuery(p.service, integration, logger))

      case p: ODataMetadataPath =>
        Success(new ODataMetadataQuery(p.service, integration, logger))

      // A path the parser rejected becomes a Failure carrying its statusCode, so no handler is
      // built.
      case p: ODataPathParser#ODataWrongPath =>
        Failure(p.statusCode)

      case p: ODataQueryPath =>
        // Query paths go to ODataUriParser, whose Try is returned unchanged.
        ODataUriParser(p, integration, logger, context)

    }
}

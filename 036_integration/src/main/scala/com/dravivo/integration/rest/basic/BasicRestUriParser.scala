/*
 * Parses URIs of the form service/resource or service/resource/id into a DataQuery whose XPath
 * selects either all objects of the resource's entity or the one with that id. Any query
 * parameter, empty URI or other segment count gives a 400.
 */
package com.dravivo.integration.rest.basic

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.rest._
import com.dravivo.integration.rest.query.DataQuery
import com.dravivo.integration.util.StringUtil._
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.systemwideinterfaces.core.IContext

class BasicRestUriParser(integration: InternalIntegration, logger: ILogNode) extends RestUriParser(integration) {

  override def parse(context: IContext, request: IMxRuntimeRequest): DataQuery = {

    val resourceUri = RequestUtil.getRequestUri(request)
    val params = RequestUtil.getParams(request)

    // Query parameters are not supported, so any present reject the request.
    if (resourceUri.isNullOrEmpty || params.nonEmpty) {
      throw new RestException(400,
        RequestUtil.getCannotProcessUriMessage(request))
    }

    // With "svc/items" the result is a list query on "//Entity". With "svc/items/12" it is a
    // single-result query on "//Entity[id=12]".
    resourceUri.split("/") match {
      case Array(servicePath, resourcePathStep) =>
        val service = getService(servicePath)
        val resource = getResource(service, resourcePathStep)
        val xpath = "//" + resource.getDataEntity.getEntity
        new DataQuery(service, resource, xpath)
      case Array(servicePath, resourcePathStep, objectId) =>
        // The id is checked before it is concatenated into the XPath.
        RestUtil.verifyValidIdentifier(integration, objectId, logger)
        val service = getService(servicePath)
        val resource = getResource(service, resourcePathStep)
        val xpath = "//" + resource.getDataEntity.getEntity + "[id=" + objectId + "]"
        new DataQuery(service, resource, xpath, isSingleResult = true)
      case _ =>
        throw new RestException(400,
          RequestUtil.getCannotProcessUriMessage(request))
    }
  }

  /**
   * An unknown service path raises a 404 with the service-not-found text.
   */
  private def getService(servicePath: String) = {
    integration.model.restServicesByPath.get(servicePath) match {
      case Some(service) =>
        service
      case None =>
        throw new RestException(404,
          RestModule.SERVICE_NOT_FOUND_TEXT.format(servicePath))
    }
  }
}

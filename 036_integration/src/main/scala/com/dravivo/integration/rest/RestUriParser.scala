/*
 * Base for turning a runtime request into a RestQuery. Subclasses implement parse and call
 * getResource to find a service's resource by one path segment.
 */
package com.dravivo.integration.rest

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.rest.{ModelPublishedRestResource, ModelPublishedRestServiceBase}
import com.dravivo.integration.rest.query.RestQuery
import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.systemwideinterfaces.core.IContext

abstract class RestUriParser(integration: InternalIntegration) {
  def parse(context: IContext, request: IMxRuntimeRequest): RestQuery

  /**
   * An unknown segment raises a 404 RestException that carries the resource-not-found text.
   */
  protected def getResource(service: ModelPublishedRestServiceBase, resourcePathStep: String): ModelPublishedRestResource = {
    RestUtil.getRestResourcesByPath(service).get(resourcePathStep) match {
      case Some(resource) =>
        resource
      case None =>
        throw new RestException(404,
          RestModule.RESOURCE_NOT_FOUND_TEXT.format(resourcePathStep))
    }
  }
}

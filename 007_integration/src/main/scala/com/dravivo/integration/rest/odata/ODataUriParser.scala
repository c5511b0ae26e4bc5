/*
 * Turns an OData resource URI into a query. A bare service path, or that path with a $metadata
 * step, yields a metadata query for the service, and a service path plus one resource step yields
 * a data query on the resource's entity.
 */
package com.dravivo.integration.rest.odata

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.rest.DataQuery
import com.dravivo.integration.rest.RestException
import com.dravivo.integration.rest.RestQuery
import com.dravivo.integration.rest.RestUriParser
import com.dravivo.integration.util.StringUtil

class ODataUriParser(integration: InternalIntegration, odataModule: ODataModule) extends RestUriParser(integration: InternalIntegration) {

  override def parse(resourceUri: String, params: Map[String, Array[String]]): RestQuery = {
    if (StringUtil.richString(resourceUri).isNullOrEmpty)
      throw new RestException(400, "Server cannot process the given uri.")

    // Splitting on slash and both parentheses, with trailing empty parts dropped, turns
    // "orders/Customers()" into ["orders", "Customers"] and "orders/$metadata" into ["orders",
    // "$metadata"].
    val pathParts = resourceUri.split("[/\\(\\)]")
    pathParts match {
      case Array(servicePath) =>
        val service = getService(servicePath)
        // Only the bare service path sets the wrapper flag; the explicit $metadata step clears it.
        new ODataMetadataQuery(service, includeDataServicesWrapper = true)

      case Array(servicePath, "$metadata") =>
        val service = getService(servicePath)
        new ODataMetadataQuery(service, includeDataServicesWrapper = false)

      // This case must come after the $metadata case, or "$metadata" would be looked up as a
      // resource name.
      case Array(servicePath, resourcePathStep) =>
        val resource = getResource(servicePath, resourcePathStep)
        val entity = integration.core.getMetaObject(resource.getEntity)
        new DataQuery(entity = entity, limit = resource.getResponseLimit)

      case _ => throw new RestException(400, "Server cannot process the given uri.")
    }
  }

  private def getService(servicePath: String) = {
    integration.getRestServicesByServicePath.get(servicePath) match {
      case Some(service) => service
      case None => throw new RestException(404, s"Unable to find service for '$servicePath'.")
    }
  }

}

/*
 * Builds a filtered OData service feed document. It parses the service's stored feed XML and takes
 * the workspace element under the root. It then narrows that workspace's collection elements using
 * the service's REST resources, which are keyed by path. Last, it hands the whole document to the
 * inherited store.
 */
package com.dravivo.integration.rest.odata

import java.io.{ByteArrayInputStream, Writer}
import java.nio.charset.StandardCharsets

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.integration.{ModelPublishedOdataService, ModelPublishedRestResource}
import com.dravivo.integration.rest.RestUtil
import com.dravivo.systemwideinterfaces.core.IContext
import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl

class ServiceFeedRepresentation(
                                 integration: InternalIntegration,
                                 context: IContext,
                                 writer: Writer,
                                 service: ModelPublishedOdataService
                               )
  extends MetaRepresentation(integration, context, writer, service) {

  override def write: Unit = {

    // Note: this method only gets the rest resources for this service.

    val resources: Map[String, ModelPublishedRestResource] = RestUtil.getRestResourcesByPath(service)

    val serviceFeed = service.getODataServiceFeed

    // External general entities, external parameter entities and external DTD loading are switched
    // off, so parsing expands or fetches nothing from outside the feed string.
    val factory = new DocumentBuilderFactoryImpl()
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    val db = factory.newDocumentBuilder()
    // The feed string is encoded as UTF-8 bytes and parsed from memory.
    val doc = db.parse(new ByteArrayInputStream(serviceFeed.getBytes(StandardCharsets.UTF_8.toString)))

    val serviceElement = doc.getDocumentElement
    val workspace = getFirstChildElement(serviceElement, "workspace")
    val collectionNodes = workspace.getElementsByTagName("collection")
    // Passes the workspace, its collection nodes, the attribute name href and the path-keyed
    // resource map to filterEntities.
    filterEntities(workspace, collectionNodes, "href", resources)

    store(doc)
  }
}

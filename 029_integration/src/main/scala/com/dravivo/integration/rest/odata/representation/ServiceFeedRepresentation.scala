/*
 * Rewrites the stored Atom service document for the current request. The {applicationRootUrl}
 * placeholder in the root xml:base attribute is replaced with the runtime's root URL. Collection
 * elements whose entity the context cannot see are then removed, matched by href against resource
 * paths. The resulting document is written out through store.
 */
package com.dravivo.integration.rest.odata.representation

import com.dravivo.integration.internal.InternalIntegration
import java.io.Writer

import org.apache.commons.lang3.StringUtils

import com.dravivo.integration.model.rest.ModelPublishedODataService
import com.dravivo.integration.util.StringUtil._
import com.dravivo.integration.util.IteratorUtil._
import com.dravivo.integration.xml.DocumentBuilder
import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext

import scala.jdk.CollectionConverters._

class ServiceFeedRepresentation(integration: InternalIntegration, context: IContext, request: IMxRuntimeRequest,
				writer: Writer, service: ModelPublishedODataService)
	extends MetaRepresentation(integration, context, writer) {

 	override def write() {
		val resources = service.getResources.asScala.toBreakoutMap(_.getPath)
		val serviceFeed = service.getServiceFeed
		val db = DocumentBuilder()
		val doc = db.parse(serviceFeed.toInputStream)

		// <service>
		val serviceElement = doc.getDocumentElement

		/**
		 * The trailing slash is stripped because the template in xml:base is normally followed by
		 * its own path; a root of "X/" becomes "X".
		 */
		val rootUrlFromRequest = StringUtils.removeEnd(integration.http.getRootUrl(request), "/")
		val base = serviceElement.getAttribute("xml:base")
		if (base == null) {
			throw new DravivoRuntimeException("Unable to find xml:base attribute in original service feed.")
		}

		val templateToReplace = "{applicationRootUrl}"
		val realUrl = base.replace(templateToReplace, rootUrlFromRequest)

		// Every occurrence of the placeholder is replaced, and the updated value is written back
		// onto the root element.
		serviceElement.setAttribute("xml:base", realUrl)

		// <workspace>
		val workspace = getFirstChildElement(serviceElement, "workspace")

		// <collection>
		val collectionNodes = workspace.getElementsByTagName("collection")
		// Each collection href must equal a resource path; otherwise getDataEntity throws and
		// nothing is written.
		filterEntities(workspace, collectionNodes, "href", resources)

		store(doc)
	}
}

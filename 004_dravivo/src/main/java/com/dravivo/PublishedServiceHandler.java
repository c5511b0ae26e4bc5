/*
 * Serves readable and machine-readable documentation for published SOAP services, routing each
 * request by its path. handle splits the path into a service name, an optional version and an
 * optional operation name. It looks the service up in the name-then-version map given to the
 * constructor, then writes the WSDL, the XSD, an operation page or the start page. Any path it
 * cannot resolve falls back to the start page, which lists services from the integration rather
 * than from that map. Page HTML comes from a WsdlPageRenderer built from the same component, and
 * endpoint URLs come from urlProvider.
 */
package com.dravivo;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.integration.Integration;
import com.dravivo.integration.IntegrationConstants;
import com.dravivo.integration.model.webservices.ModelPublishedOperation;
import com.dravivo.integration.model.webservices.ModelVersionedService;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.m2ee.api.IMxRuntimeResponse;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class PublishedServiceHandler extends AbstractWebserviceHandler {


	private final Integration integration;
	private final LocalComponent component;

	/**
	 * The outer key is the service name and the inner key is the version number; findService reads
	 * both levels, and version 0 is used when the path has no version segment.
	 */
	private final Map<String, Map<Integer, ModelVersionedService>> serviceMap;

	/**
	 * Supplies the per-request endpoint URL that goes into WSDL addresses and into the sample SOAP
	 * messages.
	 */
	private final WebServicesModule urlProvider;

	private final WsdlPageRenderer pageRenderer;

	public PublishedServiceHandler(Integration integration,
			LocalComponent component, Map<String, Map<Integer, ModelVersionedService>> serviceMap,
			WebServicesModule urlProvider)
	{
		this.integration = integration;
		this.component = component;
		this.serviceMap = serviceMap;
		this.urlProvider = urlProvider;
		this.pageRenderer = new WsdlPageRenderer(component);
	}

	@Override
    public void handle(IMxRuntimeRequest request, IMxRuntimeResponse response, String path) {
		response.setCharacterEncoding("UTF-8");
		if (StringUtils.isBlank(path) || "/".equals(path)) {
			writeStartPage(response, request);
		} else {
			// split drops trailing empty strings, so "Orders/" gives one segment and a path of
			// only slashes gives none, hence the zero check. Worked shapes: "Orders" is one
			// segment; "Orders/Create" is two, an operation at version 0; "Orders/2/x" is three,
			// version 2 with the third segment unused; "Orders/2/x/Create" is four.
			String[] serviceSegments = path.split("/");
			if (serviceSegments.length == 0 || serviceSegments.length > 4) {
				writeStartPage(response, request);
			} else {
				int version = 0;
				if (serviceSegments.length >= 3) {
					// With three or more segments, the second one must be an integer version; a
					// non-numeric value falls back to the start page. Shorter paths look up version 0.
					try {
						version = Integer.parseInt(serviceSegments[1]);
					} catch (NumberFormatException e) {
						writeStartPage(response, request);
						return;
					}
				}
				ModelVersionedService service = findService(serviceSegments[0], version);
				if (service == null) {
					writeStartPage(response, request);
				} else if (serviceSegments.length == 1 || serviceSegments.length == 3) {
					// One or three segments address the service itself; the wsdl parameter wins
					// over xsd when both are present, and with neither the start page is shown.
					if (isWsdlRequest(request)) {
						writeWsdl(response, request, service);
					} else if (isXsdRequest(request)) {
						writeXsd(response, service);
					} else {
						writeStartPage(response, request);
					}
				} else if (serviceSegments.length == 2 || serviceSegments.length == 4) {
					// The operation name is the last segment in both the unversioned and the
					// versioned shape.
					String operationName = serviceSegments[serviceSegments.length - 1];
					handleOperationRequest(request, response, service, operationName);
				}

			}
		}
	}

	/**
	 * Returns null after logging a warning when either the name or the version is unknown; the
	 * caller then shows the start page.
	 */
	private ModelVersionedService findService(String serviceName, int version) {
		Map<Integer, ModelVersionedService> versions = serviceMap.get(serviceName);
		if (versions == null) {
			component.core().getLogger(IntegrationConstants.WebServicesLogNodeName()).warn("Could not find web service '" + serviceName + "'.");
			return null;
		}
		ModelVersionedService service = versions.get(version);
		if (service == null) {
			component.core().getLogger(IntegrationConstants.WebServicesLogNodeName()).warn("Could not find version " + version + " of web service '" + serviceName + "'.");
		}
		return service;
	}

	private boolean isWsdlRequest(IMxRuntimeRequest request) {
		return request.getParameter("wsdl") != null;
	}

	private boolean isXsdRequest(IMxRuntimeRequest request) {
		return request.getParameter("xsd") != null;
	}

	/**
	 * Serves the stored WSDL with its address location rewritten for this request; on an
	 * IOException the content type switches to HTML and the error goes through the inherited
	 * writeResponse.
	 */
	private void writeWsdl(IMxRuntimeResponse response, IMxRuntimeRequest request, ModelVersionedService service) {
		try {
			response.setContentType("text/xml");
			String wsdl = service.getWsdl();
			wsdl = rewriteWsdlAddress(wsdl, request);
			response.getWriter().write(wsdl);
		} catch (IOException e) {
			response.setContentType("text/html");
			writeResponse(response, "Error retrieving WSDL" + "\n", e);
		}
	}

	// Replaces the host part of the soap address location with the endpoint URL of this request
	private String rewriteWsdlAddress(String wsdl, IMxRuntimeRequest request) {
		String preamble = ":address location=\"";
		String postamble = "/ws/";
		int prePos = wsdl.indexOf(preamble) + preamble.length();
		int postPos = wsdl.indexOf(postamble, prePos) + postamble.length();
		String start = wsdl.substring(0, prePos);
		String end = wsdl.substring(postPos);
		String url = StringEscapeUtils.escapeXml10(this.urlProvider.getEndpointUrl(request));
		return start + url + end;
	}

	private void writeXsd(IMxRuntimeResponse response, ModelVersionedService service) {
		try {
			response.setContentType("text/xml");
			response.getWriter().write(service.getXsd());
		} catch (IOException e) {
			response.setContentType("text/html");
			writeResponse(response, "Error retrieving XSD" + "\n", e);
		}
	}


	private void writeStartPage(IMxRuntimeResponse response, IMxRuntimeRequest request) {
		response.setContentType("text/html");

		try {
			String title = "Published services";
			String initial = "Published services available for this server. If authentication is required for an operation, header fields containing authentication information are defined for the SOAP request.";
			Writer writer = response.getWriter();
			this.pageRenderer.writeHtmlHeader(writer, title);
			this.pageRenderer.writeParagraph(writer, initial);
			// Only services whose flag in this map is false are listed; each one gets its own URL
			// builder from the inherited getDocumentationUrl.
			Map<String, Boolean> ownerMap = integration.getPublishedServiceTypes();
			for (Map.Entry<String, Map<Integer, ModelVersionedService>> entry: integration.getPublishedServices().entrySet()) {
				if (!ownerMap.get(entry.getKey())) {
					StringBuilder url = getDocumentationUrl(request);
					this.pageRenderer.writeServiceIndex(writer, url, entry.getKey(), entry.getValue());
				}
			}
			this.pageRenderer.writeHtmlFooter(writer);

			// Write failures are only logged and are not reported to the client.
			writer.flush();
			writer.close();
		} catch (IOException e) {
			component.core().getLogger(IntegrationConstants.WebServicesLogNodeName()).error("Could not write WSDL start page", e);
		}
	}

	private void handleOperationRequest(IMxRuntimeRequest request, IMxRuntimeResponse response, ModelVersionedService service, String operationName) {
		// An unknown operation name writes nothing at all, not even the start page.
		ModelPublishedOperation operation = service.getOperationsByName().get(operationName);
		if (operation != null) {
			writeOperationPage(response, request, operation);
		}
	}

	private void writeOperationPage(IMxRuntimeResponse response, IMxRuntimeRequest request, ModelPublishedOperation operation) {
		response.setContentType("text/html");

		try {
			String title = "Published operation";
			Writer writer = response.getWriter();
			this.pageRenderer.writeHtmlHeader(writer, title);
			this.pageRenderer.writeOperationDescription(writer, operation.getName(), operation.getDocumentation());
			this.pageRenderer.writeSoapSection(writer);
			// The request's endpoint URL is passed as the namespace that the examples bind to the
			// tns prefix; it is fetched separately for the request sample and the response sample.
			this.pageRenderer.writeSoapRequestExample(writer, operation, this.urlProvider.getEndpointUrl(request));
			this.pageRenderer.writeSoapResponseExample(writer, operation, this.urlProvider.getEndpointUrl(request));
			this.pageRenderer.writeHtmlFooter(writer);

			writer.flush();
			writer.close();
		} catch (IOException e) {
			component.core().getLogger(IntegrationConstants.WebServicesLogNodeName()).error("Could not write WSDL service page for service '" + operation.getName() + "'", e);
		}
	}
}

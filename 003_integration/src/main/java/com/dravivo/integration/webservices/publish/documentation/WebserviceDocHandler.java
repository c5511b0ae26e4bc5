/*
 * Serves the web service documentation endpoint. processRequest splits the suffix path into a
 * service URI, an optional version and an optional operation name. It then answers with that
 * service version's WSDL or XSD, an HTML page for one operation, or, when it cannot resolve the
 * path, an HTML index of public services. Lookups by path use the map given at construction, keyed
 * by URI then version, while the index page reads services from the Integration object. All HTML
 * is produced by one shared PublicHTMLDocumentationBuilder, and the WSDL's address location is
 * rewritten to the current request's handler URL.
 */
package com.dravivo.integration.webservices.publish.documentation;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.integration.Integration;
import com.dravivo.integration.IntegrationConstants;
import com.dravivo.integration.model.webservices.ModelPublishedOperation;
import com.dravivo.integration.model.webservices.ModelVersionedService;
import com.dravivo.integration.webservices.WebserviceModule;
import com.dravivo.integration.webservices.publish.WebserviceHandler;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.m2ee.api.IMxRuntimeResponse;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class WebserviceDocHandler extends WebserviceHandler {

	/**
	 * Maps a service URI to its versions by number; used to resolve request paths, not to build
	 * the index page.
	 */
	private final Map<String, Map<Integer, ModelVersionedService>> publishedServices;
	private final PublicHTMLDocumentationBuilder publicHTMLDocumentationBuilder;
	private final WebserviceModule webserviceModule;
	private final ILogNode logger;
	private final LocalComponent component;
	private final Integration integration; 

	public WebserviceDocHandler(Integration integration, LocalComponent component, Map<String, Map<Integer, ModelVersionedService>> publishedServices, WebserviceModule webserviceModule) {
		this.integration = integration;
		this.component = component;
		this.publishedServices = publishedServices;
		this.webserviceModule = webserviceModule;
		this.publicHTMLDocumentationBuilder = new PublicHTMLDocumentationBuilder(component);
		
		this.logger = this.component.core().getLogger(IntegrationConstants.WebServicesLogNodeName());
	}

	/**
	 * Example paths: 'svc' and 'svc/op' use version 0, while 'svc/2/x' and 'svc/2/op' use version
	 * 2. With one or three elements the request needs ?wsdl or ?xsd; with two or four, the last
	 * element names an operation.
	 */
	@Override
	public void processRequest(IMxRuntimeRequest request, IMxRuntimeResponse response, String path) {

		// Set first, before any branch takes the writer from the response.
		response.setCharacterEncoding(CHARSET);
		
		if (StringUtils.isBlank(path) || "/".equals(path)) {
			writeDefaultReply(response, request);
			return;
		}
		// String.split drops trailing empty strings, so 'svc/' gives one element and a path of
		// only slashes gives none.
		String[] pathElements = path.split("/");
		if (pathElements.length == 0 || pathElements.length > 4) {
			writeDefaultReply(response, request);
			return;
		}
		String serviceUri = pathElements[0];
		int version;
		// With fewer than three elements, version 0 is used. A non-numeric version gets the
		// default reply.
		if (pathElements.length < 3) {
			version = 0;
		} else {
			try {
				// The version is the second element; in the three-element form the third element
				// is never read.
				version = Integer.parseInt(pathElements[1]);
			} catch (NumberFormatException e) {
				writeDefaultReply(response, request);
				return;
			}
		}
		ModelVersionedService versionedService = getVersionedService(serviceUri,
				version);
		if (versionedService == null) {
			writeDefaultReply(response, request);
		} else if (pathElements.length == 1 || pathElements.length == 3) {
			if (hasWSDLParameter(request)) {
				writeWSDL(response, request, versionedService);
			} else if (hasXSDParameter(request)) {
				writeXSD(response, versionedService);
			} else {
				writeDefaultReply(response, request);
			}
		} else if (pathElements.length == 2 || pathElements.length == 4) {
				// The operation name is the last element, at index 1 or 3.
				String operationName = pathElements[pathElements.length - 1];
				writeOperation(request, response, versionedService, operationName);
		}
	}

	/**
	 * Returns null after logging a warning when either the service URI or that version is unknown;
	 * the caller then writes the default page.
	 */
	private ModelVersionedService getVersionedService(String serviceUri,
			int version) {
		Map<Integer, ModelVersionedService> versions = this.publishedServices
				.get(serviceUri);
		if (versions == null) {
			logger.warn("Could not find web service '" + serviceUri + "'.");
			return null;
		}
		ModelVersionedService result = versions.get(version);
		if (result == null) {
			logger.warn("Could not find version " + version
					+ " of web service '" + serviceUri + "'.");
			return null;
		}
		return result;
	}

	/**
	 * Tests presence only; the parameter's value is never read.
	 */
	private boolean hasWSDLParameter(IMxRuntimeRequest request) {
		return request.getParameter("wsdl") != null;
	}

	private boolean hasXSDParameter(IMxRuntimeRequest request) {
		return request.getParameter("xsd") != null;
	}

	/**
	 * On an IOException the content type switches to HTML and an error text is written through
	 * writeMessage.
	 */
	private void writeWSDL(IMxRuntimeResponse response, IMxRuntimeRequest request, ModelVersionedService versionedService) {
		try {
			response.setContentType("text/xml");

			// We have to replace the location of the wsdl with what was
			// originally requested
			String wsdl = this.putActualLocationInWsdl(versionedService.getWsdl(), request);

			response.getWriter().write(wsdl);
		} catch (IOException e) {
			response.setContentType("text/html");
			writeMessage(response, "Error retrieving WSDL\n", e, this.logger);
		}
	}
	
	private String putActualLocationInWsdl(String wsdl,
			IMxRuntimeRequest request) {
		String firstPart = ":address location=\"";
		String secondPart = "/ws/";
		int cutOffIndex = wsdl.indexOf(firstPart) + firstPart.length();
		int endIndex = wsdl.indexOf(secondPart, cutOffIndex)
				+ secondPart.length();

		StringBuilder endPart = new StringBuilder(wsdl.substring(endIndex));
		wsdl = wsdl.substring(0, cutOffIndex);

		String customServiceUri = this.webserviceModule
				.getWebserviceHandlerURL(request);
		wsdl = wsdl + customServiceUri + endPart.toString();

		return wsdl;
	}

	private void writeXSD(IMxRuntimeResponse response, ModelVersionedService versionedService) {
		try {
			response.setContentType("text/xml");
			response.getWriter().write(versionedService.getXsd());
		} catch (IOException e) {
			response.setContentType("text/html");
			writeMessage(response, "Error retrieving XSD\n", e, this.logger);
		}
	}

	/**
	 * Writes the index page as header, intro text, one block per public service and footer, then
	 * closes the writer; an IOException is only logged.
	 */
	private void writeDefaultReply(IMxRuntimeResponse response, IMxRuntimeRequest request) {
		response.setContentType("text/html");
		Writer w;
		
		try {
			String title = "Published services";
			String metaInformation = "Published services available for this server. If authentication is required for an operation, header fields containing authentication information are defined for the SOAP request.";
			w = response.getWriter();
			
			this.publicHTMLDocumentationBuilder.writeHeader( w, title);
			this.publicHTMLDocumentationBuilder.writeMetaInfo( w, metaInformation);

			// get only the public ones from the list with published services and types
			Map<String, Boolean> allPublishedServiceTypes = this.integration.getPublishedServiceTypes();
			Map<String, Map<Integer, ModelVersionedService>> allPublishedServices = this.integration.getPublishedServices();
			
			for( Map.Entry<String, Map<Integer,ModelVersionedService>> entry : allPublishedServices.entrySet()) {
				String serviceURI = entry.getKey();
				// A service is listed only when its flag in the type map is false; the doc handler
				// URL is computed again for each listed service.
				if ( !allPublishedServiceTypes.get( serviceURI ) ) {
					StringBuilder serviceURL = this.getWebserviceDocHandlerURL(request, this.component);
					this.publicHTMLDocumentationBuilder.writeService( w, serviceURL, serviceURI, entry.getValue() );
				}
			}

			this.publicHTMLDocumentationBuilder.writeFooter( w );

			w.flush();
			w.close();
		} catch (IOException e) {
			this.logger.error("Could not write WSDL start page", e);
		}
	}
		
	/**
	 * An operation name not found in the service writes nothing to the response.
	 */
	private void writeOperation(IMxRuntimeRequest request, IMxRuntimeResponse response, ModelVersionedService versionedService, String operationName) {
		ModelPublishedOperation publishedOperation = versionedService.getOperationsByName().get( operationName );
			
		if ( publishedOperation != null ) {
			this.writeOperationReply( response, request, publishedOperation );
		}			
	}
		
	/**
	 * Both sample envelopes bind tns to this request's handler URL, taken from the web service
	 * module.
	 */
	private void writeOperationReply( IMxRuntimeResponse response, IMxRuntimeRequest request, ModelPublishedOperation publishedOperation ) {

		response.setContentType("text/html");
		Writer w;
		
		try {
			String title = "Published operation";
			w = response.getWriter();
			
			this.publicHTMLDocumentationBuilder.writeHeader( w, title );
			this.publicHTMLDocumentationBuilder.writeOperationMetaInfo( w, publishedOperation.getName(), publishedOperation.getDocumentation() );
			this.publicHTMLDocumentationBuilder.writeSoapStart( w );
			this.publicHTMLDocumentationBuilder.writeSoapRequest( w, publishedOperation, this.webserviceModule.getWebserviceHandlerURL(request) );
			this.publicHTMLDocumentationBuilder.writeSoapResponse( w, publishedOperation, this.webserviceModule.getWebserviceHandlerURL(request) );
			this.publicHTMLDocumentationBuilder.writeFooter( w );

			w.flush();
			w.close();
		} catch ( IOException e ) {
			this.logger.error( "Could not write WSDL service page for service '" + publishedOperation.getName() + "'", e);
		}
	}
	
}

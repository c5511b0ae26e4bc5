package com.dravivo;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.integration.Integration;
import com.dravivo.integration.IntegrationConstants;
import com.dravivo.integration.model.webservices.ModelPublishedOperation;
import com.dravivo.integration.model.webservices.ModelVersionedService;
import com.dravivo.integration.webservices.publish.PublishedWebserviceModule;
import com.dravivo.integration.webservices.publish.WebserviceHandler;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.m2ee.api.IMxRuntimeResponse;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Serves the published web service pages: a start page listing services, the WSDL or XSD of one
 * service version, and a page per operation.
 */
public class WebServiceHandler extends WebserviceHandler
{
	/**
	 * Keyed first by service name, then by version number; a lookup needs the exact name, since no
	 * normalization is applied.
	 */
	private final Map<String, Map<Integer, ModelVersionedService>> services;
	private final PublishedWebserviceModule addressProvider;
	private final WsdlPageRenderer pageWriter;
	private final LocalComponent component;
	private final Integration integration;
	private final ILogNode logger;

	public WebServiceHandler(Integration integration, LocalComponent component,
			Map<String, Map<Integer, ModelVersionedService>> services, PublishedWebserviceModule addressProvider)
	{
		super();
		this.integration = integration;
		this.component = component;
		this.services = services;
		this.addressProvider = addressProvider;
		this.pageWriter = new WsdlPageRenderer(component);
		this.logger = component.core().getLogger(IntegrationConstants.WebServicesLogNodeName());
	}
	
	@Override
	public void processRequest(IMxRuntimeRequest request, IMxRuntimeResponse response, String path)
	{
		// Set before any branch so every page, WSDL and XSD written below goes out as UTF-8.
		response.setCharacterEncoding("UTF-8");
		
		if (StringUtils.isBlank(path) || "/".equals(path))
		{
			writeStartPage(response, request);
			return;
		}
		
		// A path such as "Svc/2/Op" splits into three segments; more than four segments is treated
		// as unknown and gets the start page.
		String[] segments = path.split("/");
		if (segments.length == 0 || segments.length > 4)
		{
			writeStartPage(response, request);
			return;
		}
		
		// With one or two segments no version is in the path and version 0 is looked up; with
		// three or four, the second segment must be an integer, otherwise the start page is
		// shown.
		ModelVersionedService service;
		try
		{
			service = findService(segments[0], segments.length < 3 ? 0 : Integer.parseInt(segments[1]));
		} catch (NumberFormatException e) {
			writeStartPage(response, request);
			return;
		}
		if (service == null)
		{
			writeStartPage(response, request);
			return;
		}
			
		// Odd counts end at the service or its version, even counts end at an operation name;
		// "?wsdl" or "?xsd" chooses the document, otherwise the start page is shown.
		if (segments.length == 1 || segments.length == 3)
			// Simple call, with only service name or service name and version
		{
			if (isWsdlRequest(request))
			{
				writeWsdl(response, request, service);
			} else if (isXsdRequest(request)) {
				writeXsd(response, service);
			} else {
				writeStartPage(response, request);
			}
		} else if (segments.length == 2 || segments.length == 4) {
			// Service is valid, find the operation if it is valid
			handleOperation(request, response, service, segments[segments.length - 1]);
		}
	}

	/**
	 * Locate a service based on the name and the version. Uses the {@link ModelVersionedService}
	 * instances.
	 * 
	 * @param serviceName The name of the service. Must be accurate.
	 * @param version The version.
	 * @return The service, or null if not found.
	 */
	private ModelVersionedService findService(String serviceName, int version)
	{
		// Both a missing name and a missing version are logged as warnings and come back as null,
		// which the caller turns into the start page.
		Map<Integer, ModelVersionedService> servicesByVersion = services.get(serviceName);
		
		if (servicesByVersion == null)
		{
			logger.warn("Could not find web service '" + serviceName + "'.");
			return null;
		} else {
			ModelVersionedService service = servicesByVersion.get(version);
			
			if (service == null)
			{
				logger.warn("Could not find version " + version + " of web service '" + serviceName + "'.");
				return null;
			}
			
			return service;
		}
	}
	
	/**
	 * Checks if we need to deliver a WSDL.
	 */
	private boolean isWsdlRequest(IMxRuntimeRequest request)
	{
		// Only the presence of the parameter matters, so "?wsdl" with no value counts.
		return request.getParameter("wsdl") != null;
	}
	
	/**
	 * Checks if we need to deliver the XML schema.
	 */
	private boolean isXsdRequest(IMxRuntimeRequest request)
	{
		return request.getParameter("xsd") != null;
	}
	
	/**
	 * Writes the WSDL of the service, with the address location pointing to this server.
	 */
	private void writeWsdl(IMxRuntimeResponse response, IMxRuntimeRequest request,
			ModelVersionedService service)
	{
		try
		{
			response.setContentType("text/xml");
			String wsdl = rewriteAddress(service.getWsdl(), request);
			Writer writer = response.getWriter();
			writer.write(wsdl);
		} catch (IOException e) {
			response.setContentType("text/html");
			writeMessage(response, "Error retrieving WSDL\n", e, logger);
		}
	}
	
	/**
	 * Replaces everything from just after the first ':address location="' through the first "/ws/"
	 * after it with this server's address. If the attribute is absent, indexOf gives -1 and start
	 * becomes the attribute length, so the splice lands at the wrong place; if "/ws/" is absent,
	 * end is 3 and substring throws when start exceeds it.
	 */
	private String rewriteAddress(String wsdl, IMxRuntimeRequest request)
	{
		String locationAttribute = ":address location=\"";
		String wsPath = "/ws/";
		int start = wsdl.indexOf(locationAttribute) + locationAttribute.length();
		int end = wsdl.indexOf(wsPath, start) + wsPath.length();
		String head = wsdl.substring(0, start);
		String tail = wsdl.substring(end);
		String address = this.addressProvider.getWebserviceHandlerURL(request);
		
		return head + address + tail;
	}
	
	private void writeXsd(IMxRuntimeResponse response, ModelVersionedService service)
	{
		try
		{
			response.setContentType("text/xml");
			Writer writer = response.getWriter();
			writer.write(service.getXsd());
		} catch (IOException e) {
			response.setContentType("text/html");
			writeMessage(response, "Error retrieving XSD\n", e, logger);
		}
	}
	
	/**
	 * Called if no specific service operation is requested. Shows a page with all the operations
	 * of the published services, and their documentation.
	 */
	private void writeStartPage(IMxRuntimeResponse response, IMxRuntimeRequest request)
	{
		// Set before the writer is taken so the header applies to the whole page.
		response.setContentType("text/html");
		try
		{
			String title = "Published services";
			String description = "Published services available for this server. If authentication is required for an operation, header fields containing authentication information are defined for the SOAP request.";
			
			Writer writer = response.getWriter();
			pageWriter.writeHtmlHeader(writer, title);
			pageWriter.writeParagraph(writer, description);
			
			Map<String, Boolean> publishedServiceTypes = integration.getPublishedServiceTypes();		
			for (Map.Entry<String, Map<Integer, ModelVersionedService>> entry : integration.getPublishedServices().entrySet())
			{
				// Only entries whose type flag is false are listed; the unboxing throws
				// NullPointerException if a published service has no entry in the type map.
				if (!publishedServiceTypes.get(entry.getKey()))
				{
					StringBuilder address = new StringBuilder(this.addressProvider.getWebserviceDocHandlerURL(request));
					pageWriter.writeServiceIndex(writer, address, entry.getKey(), entry.getValue());
				}
			}

			pageWriter.writeHtmlFooter(writer);
			writer.flush();
			// Closing the writer ends the response; nothing may be written after this call.
			writer.close();
		} catch (IOException e) {
			this.logger.error("Could not write WSDL start page", e);
		}
	}
	
	/**
	 * Shows the page of the operation named at the end of the path, if the service has it.
	 * 
	 * @param operationName The name of the requested operation.
	 */
	private void handleOperation(IMxRuntimeRequest request, IMxRuntimeResponse response,
			ModelVersionedService service, String operationName)
	{
		// An unknown operation name writes nothing at all, not even the start page, so the
		// response stays empty.
		ModelPublishedOperation operation = service.getOperationsByName().get(operationName);
		if (operation != null)
		{
			writeOperationPage(response, request, operation);
		}
	}
	
	/**
	 * Writes a page for a certain operation.
	 */
	private void writeOperationPage(IMxRuntimeResponse response, IMxRuntimeRequest request,
			ModelPublishedOperation operation)
	{
		response.setContentType("text/html");
		try
		{
			String title = "Published operation";
			
			Writer writer = response.getWriter();
			pageWriter.writeHtmlHeader(writer, title);
			pageWriter.writeOperationDescription(writer, operation.getName(), operation.getDocumentation());
			pageWriter.writeSoapSection(writer);
			// The address is asked for twice, once for each example, so both examples point at
			// this server.
			pageWriter.writeSoapRequestExample(writer, operation, this.addressProvider.getWebserviceHandlerURL(request));
			pageWriter.writeSoapResponseExample(writer, operation, this.addressProvider.getWebserviceHandlerURL(request));
			pageWriter.writeHtmlFooter(writer);
			
			writer.flush();
			writer.close();
		} catch (IOException e) {
			logger.error("Could not write WSDL service page for service '" + operation.getName() + "'", e);
		}
	}
}

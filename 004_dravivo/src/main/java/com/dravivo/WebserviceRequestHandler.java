/*
 * Entry point for SOAP calls. handle splits the path into a service name and optional version
 * number, processRequest finds the versioned service, parses the envelope with Woodstox and Axiom,
 * authenticates the header through WebserviceAuthenticator and hands the body plus resulting
 * context to WebServiceHandler. Any exception escaping that chain is turned into a SOAP 1.1 fault
 * by writeFault; "Client" faults are logged at debug level and all others at error.
 */
package com.dravivo;

import com.ctc.wstx.stax.WstxInputFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.integration.Integration;
import com.dravivo.integration.WebserviceException;
import com.dravivo.integration.model.webservices.ModelVersionedService;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.m2ee.api.IMxRuntimeResponse;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.impl.builder.StAXSOAPModelBuilder;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.SystemUtils;

public class WebserviceRequestHandler extends AbstractWebserviceHandler
{

	/**
	 * Keyed by service name, then by version number; version 0 is looked up when the path carries
	 * no version.
	 */
	private final Map<String, Map<Integer, ModelVersionedService>> services;
	private final LocalComponent component;
	private final Integration integration;
	private final ILogNode logger;

	public WebserviceRequestHandler(Integration integration, LocalComponent component, Map<String, Map<Integer, ModelVersionedService>> services)
	{
		this.integration = integration;
		this.component = component;
		this.services = services;
		this.logger = component.core().getLogger("WebServices");
	}

	@Override
	public void handle(IMxRuntimeRequest request, IMxRuntimeResponse response, String pathInfo)
	{
		response.setCharacterEncoding("UTF-8");

		try
		{
			if (pathInfo == null || "".equals(pathInfo) || "/".equals(pathInfo))
			{
				throw new WebserviceException("Client", "Service name should be specified");
			}
			// Examples: "Orders/2" gives service "Orders", version 2; "Orders" or "Orders/" gives
			// version 0 because split drops trailing empty strings; segments after the second are
			// ignored. A non-numeric version makes parseInt throw NumberFormatException, which
			// ends in the generic branch as a "Server" fault.
			String[] pathList = pathInfo.split("/");
			boolean isVersionNotSpecified = pathList.length == 1;

			String serviceName = pathList[0];
			int versionNumber = isVersionNotSpecified ? 0 : Integer.parseInt(pathList[1]);

			processRequest(request, response, serviceName, versionNumber);
		}
		catch (Exception e)
		{
			// Only WebserviceException carries its own fault code, actor and detail; any other
			// exception is reported with code "Server" and its message as fault string.
			if (e instanceof WebserviceException)
			{
				WebserviceException wse = (WebserviceException) e;
				if (wse.getFaultCode().equals("Client"))
				{
					logger.debug("Exception occurred while processing webservice request", wse);
				}
				else
				{
					logger.error("Exception occurred while processing webservice request", wse);
				}
				writeFault(response, wse.getFaultCode(), wse.getFaultString(), wse.getFaultActor(), wse.getDetail());
			}
			else
			{
				logger.error("Exception occurred while processing webservice request", e);
				writeFault(response, "Server", e.getMessage(), null, null);
			}
		}

	}

	private void processRequest(IMxRuntimeRequest request, IMxRuntimeResponse response, String serviceName, int versionNumber) throws WebserviceException
	{
		ModelVersionedService service = null;

		try
		{
			// Preconditions.checkNotNull throws NullPointerException with the formatted message,
			// so an unknown name or version reaches the caller as a "Client" fault carrying that
			// message.
			Map<Integer, ModelVersionedService> versions = services.get(serviceName);
			Preconditions.checkNotNull(versions, "Unknown service '%s'", serviceName);

			service = versions.get(versionNumber);
			Preconditions.checkNotNull(service, "Unknown service version '%s'", versionNumber);

		}
		catch (NullPointerException e)
		{
			throw new WebserviceException("Client", e.getMessage());
		}

		SOAPHeader header;
		SOAPBody body;

		try
		{
			InputStream input = openRequestStream(request, serviceName);
			XMLInputFactory factory = new WstxInputFactory();
			// SOAP messages carry no DTD; keep external entities and DTDs out of parsing
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLStreamReader requestReader = factory.createXMLStreamReader(input);
			StAXSOAPModelBuilder modelBuilder = new StAXSOAPModelBuilder(requestReader);
			// Authentication finishes before the body is read, so a rejected login throws before
			// WebServiceHandler runs.
			header = modelBuilder.getSOAPEnvelope().getHeader();
			WebserviceAuthenticator wsa = new WebserviceAuthenticator(integration, component);
			IContext context = wsa.authenticate(service, header);

			body = modelBuilder.getSOAPEnvelope().getBody();
			WebServiceHandler ms = new WebServiceHandler(component);
			ms.handleRequest(response, body, service, context);
		}
		catch (XMLStreamException e)
		{
			// Malformed input or read errors count as the caller's fault; a broken StAX factory
			// setup counts as a server fault.
			throw new WebserviceException("Client", "Error parsing SOAP request", e);
		}
		catch (IOException e)
		{
			throw new WebserviceException("Client", "Error parsing SOAP request", e);
		}
		catch (FactoryConfigurationError e)
		{
			throw new WebserviceException("Server", "Error parsing SOAP request", e);
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("Web service request from " + request.getRemoteAddr() + " finished");
		}
	}

	/**
	 * At trace level the whole request is read into a string for logging and then replayed from
	 * memory.
	 */
	private InputStream openRequestStream(IMxRuntimeRequest request, String serviceName) throws IOException
	{
		if (logger.isDebugEnabled())
			logger.debug("Incoming web service request from " + request.getRemoteAddr() + " for service '" + serviceName);

		// At trace level the whole request is read into a string to log it and then replayed;
		// the replayed bytes are encoded as UTF-8.
		if (logger.isTraceEnabled())
		{
			String requestString = request.getRequestString();
			logger.trace("Incoming web service request data:" + SystemUtils.LINE_SEPARATOR + requestString);
			InputStream inputStream = new ByteArrayInputStream(requestString.getBytes(StandardCharsets.UTF_8));
			return inputStream;
		}
		else
		{
			return request.getInputStream();
		}
	}

	/**
	 * Builds a SOAP 1.1 fault envelope without pretty printing. Each value is escaped with
	 * escapeXml10, since XmlBuilder writes text unescaped. The prefixed names are passed literally
	 * because the builder's default prefix is empty, and declareNamespace writes the xmlns
	 * attributes into the still-open Envelope start tag. Actor and detail are optional; detail is
	 * wrapped in a message element with its own namespace.
	 */
	@VisibleForTesting
	void writeFault(IMxRuntimeResponse response, String code, String str, String actor, String detail)
	{
		response.setContentType("text/xml");

		StringBuilder output = new StringBuilder();
		XmlBuilder builder = new XmlBuilder(output, XmlBuilder.DocType.XML, false);
		builder.openElement("soap:Envelope")
			.declareNamespace("xsd", XmlNamespaces.XSD_NAMESPACE)
			.declareNamespace("xsi", XmlNamespaces.XSI_NAMESPACE)
			.declareNamespace("soap", XmlNamespaces.SOAP_ENVELOPE_NAMESPACE)
			.openElement("soap:Body")
			.openElement("soap:Fault")
			.writeElement("faultcode", StringEscapeUtils.escapeXml10(code))
			.writeElement("faultstring", StringEscapeUtils.escapeXml10(str));

		if (actor != null)
		{
			builder.writeElement("faultactor", StringEscapeUtils.escapeXml10(actor));
		}
		if (detail != null)
		{
			builder.openElement("detail")
				.openElement("mxsoapfaultdetail:message")
				.declareNamespace("mxsoapfaultdetail", "http://www.dravivo.dom/mxsoapfaultdetail")
				.writeText(StringEscapeUtils.escapeXml10(detail))
				.closeElement()
				.closeElement();
		}
		// These close Fault, Body and Envelope in that order.
		builder.closeElement()
			.closeElement()
			.closeElement();
		writeResponse(response, output.toString(), null);
	}
}

/*
 * Handles incoming SOAP calls for published web services. processRequest splits the path into a
 * service name and a version, and handleSoapRequest looks that version up in the nested
 * publishedServices map. It then parses the request stream into a SOAP envelope, authenticates
 * with the header and runs the operation in the body. Each failure becomes a SOAP fault through
 * writeFault: Client faults go out as HTTP 400 and are logged at debug, and all others go out as
 * 500 and are logged as errors. With trace logging on, the request text and headers are logged
 * before parsing.
 */
package com.dravivo.integration.webservices.publish.handling;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.dravivo.integration.IntegrationConstants;
import com.dravivo.integration.WebserviceException;
import com.dravivo.integration.internal.InternalIntegration;
import com.dravivo.integration.model.webservices.ModelVersionedService;
import com.dravivo.integration.webservices.publish.WebserviceHandler;
import com.dravivo.integration.xml.XmlBuilder;
import com.dravivo.integration.xml.XmlNamespaces;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.m2ee.api.IMxRuntimeResponse;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import scala.collection.immutable.Map;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.om.OMException;
import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.axiom.soap.SOAPModelBuilder;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

public class WebserviceCallHandler extends WebserviceHandler {
	/**
	 * Maps a service name to its versions, and each version to the published service model; both
	 * levels are Scala maps, so lookups return an Option.
	 */
	private final Map<String, ? extends Map<?, ModelVersionedService>> publishedServices;
	private final ILogNode logger;
	private final InternalIntegration integration;
	private final XMLStreamReaderFactory xmlStreamReaderFactory;

	public WebserviceCallHandler(InternalIntegration integration, XMLStreamReaderFactory xmlStreamReaderFactory, Map<String, ? extends Map<?, ModelVersionedService>> publishedServices) {
		this.integration = integration;
		this.xmlStreamReaderFactory = xmlStreamReaderFactory;
		this.publishedServices = publishedServices;
		// The logger comes from the web services log node, so the debug, error and trace output
		// below all goes there.
		this.logger = integration.core().getLogger(IntegrationConstants.WebServicesLogNodeName());
	}

	@Override
	public void processRequest(IMxRuntimeRequest request, IMxRuntimeResponse response, String path) {
		// UTF-8 is set before any branch, so normal replies and faults are written with the same
		// encoding.
		response.setCharacterEncoding(StandardCharsets.UTF_8.toString());
		try {
			// A blank path or a lone "/" names no service and is rejected as a Client fault before
			// any lookup.
			if (StringUtils.isBlank(path) || "/".equals(path)) {
				throw new WebserviceException("Client", "Service name should be specified");
			} else {
				// path is "<service>" or "<service>/<version>"; a missing version means version 0
				String[] parts = path.split("/");
				// Java's split drops trailing empty strings, so "orders/" yields one part and
				// version 0, and "orders/2" yields version 2; any parts after the second are
				// ignored.
				boolean noVersion = parts.length == 1;
				// A version part that is not a number becomes a Client fault.
				final int versionNr;
				try {
					versionNr = noVersion ? 0 : Integer.parseInt(parts[1]);
				} catch (final NumberFormatException e) {
					throw new WebserviceException("Client", "Unknown service version '" + parts[1] + "'");
				}
				handleSoapRequest(request, response, parts[0], versionNr);
			}
		} catch (Exception e) {
			if (e instanceof WebserviceException) {
				WebserviceException fault = (WebserviceException) e;
				// Client faults are the caller's error, so they are logged only at debug and the
				// error log is left for server problems.
				if (fault.getFaultCode().equals("Client")) {
					logger.debug("Exception occurred while processing webservice request", fault);
				} else {
					logger.error("Exception occurred while processing webservice request", fault);
				}
				writeFault(response, fault.getFaultCode(), fault.getFaultString(), fault.getFaultActor(), fault.getDetail());
			} else {
				logger.error("Exception occurred while processing webservice request", e);
				// Any other exception becomes a Server fault whose string is the exception
				// message, with no actor or detail.
				writeFault(response, "Server", e.getMessage(), null, null);
			}
		}
	}

	private void handleSoapRequest(IMxRuntimeRequest request, IMxRuntimeResponse response, String serviceName, int version) throws WebserviceException {
		ModelVersionedService service;
		try {
			// The versions are keyed by Scala Int, which Java sees as Object.
			@SuppressWarnings("unchecked")
			Map<Object, ModelVersionedService> map = (Map<Object, ModelVersionedService>) publishedServices.get(serviceName).getOrElse(() -> null);
			// checkNotNull throws a NullPointerException with the formatted message, for example
			// "Unknown service 'orders'", and the catch below turns that into a Client fault.
			Preconditions.checkNotNull(map, "Unknown service '%s'", serviceName);
			// The int version is boxed to an Integer for the Object-keyed lookup.
			service = map.get(version).<ModelVersionedService>getOrElse(() -> null);
			Preconditions.checkNotNull(service, "Unknown service version '%s'", version);
		} catch (NullPointerException e) {
			// an unknown service or version is reported as a client fault
			throw new WebserviceException("Client", e.getMessage());
		}

		InputStream requestStream = null;

		try {
			requestStream = getRequestStream(request, serviceName);
			// The request stream goes through the injected factory, so the XML reader's
			// configuration is decided there and not in this method.
			XMLStreamReader reader = xmlStreamReaderFactory.create(requestStream);
			SOAPModelBuilder builder = OMXMLBuilderFactory.createStAXSOAPModelBuilder(reader);

			SOAPHeader header = builder.getSOAPEnvelope().getHeader();
			WebServiceCallHeaderProcessor headerProcessor = new WebServiceCallHeaderProcessor(integration);
			// The header is processed first because the body operation runs under the context that
			// authentication returns.
			IContext context = headerProcessor.authenticate(service, header);

			SOAPBody body = builder.getSOAPEnvelope().getBody();
			WebServiceCallBodyProcessor bodyProcessor = new WebServiceCallBodyProcessor(integration);
			// The body processor writes the operation's reply to the response itself; this method
			// adds nothing to the response on success.
			bodyProcessor.executeOperation(response, body, service, context);
		} catch (XMLStreamException | IOException | OMException e) {
			// Malformed XML or an unreadable stream is the caller's fault (the object model reports
			// XML it cannot parse as an OMException); a broken parser factory is a server fault.
			throw new WebserviceException("Client", "Error parsing SOAP request", e);
		} catch (FactoryConfigurationError fce) {
			throw new WebserviceException("Server", "Error parsing SOAP request", fce);
		}

		// This line is reached only when the operation completes without throwing.
		if (logger.isDebugEnabled())
			logger.debug("Web service request from " + request.getRemoteAddr() + " finished");
	}

	private InputStream getRequestStream(IMxRuntimeRequest request, String serviceName) throws IOException {
		if (logger.isDebugEnabled())
			logger.debug("Incoming web service request from " + request.getRemoteAddr() + " for service '" + serviceName);

		// Without trace logging, the raw stream goes straight to the parser and the request is not
		// buffered in memory.
		if (!logger.isTraceEnabled())
			return request.getInputStream();

		// with tracing on, the request is read fully so it can be logged before parsing
		String requestString = request.getRequestString();
		logger.trace("Incoming web service request data:" + SystemUtils.LINE_SEPARATOR + requestString);

		Enumeration<String> headerNames = request.getHttpServletRequest().getHeaderNames();
		while (headerNames.hasMoreElements()) {
			String headerName = headerNames.nextElement();
			// The Authorization header value is masked so credentials do not reach the trace log;
			// the comparison ignores case, so "authorization" is masked too.
			String headerValue = "Authorization".equalsIgnoreCase(headerName) ? "****" : request.getHeader(headerName);
			logger.trace(String.format("Header %s: %s%s", headerName, headerValue, SystemUtils.LINE_SEPARATOR));
		}

		// The text is encoded as UTF-8, so the bytes the parser sees do not depend on the platform
		// default charset.
		return new ByteArrayInputStream(requestString.getBytes(StandardCharsets.UTF_8));
	}

	@VisibleForTesting
	void writeFault(IMxRuntimeResponse response, String faultCode, String faultString, String faultActor, String detail) {

		response.setContentType("text/xml");
		// Client maps to HTTP 400 and Server to 500. Any other code still gets 500 and is logged
		// as an error, but it is written into the fault unchanged.
		switch (faultCode) {
		case "Client":
			response.setStatus(400);
			break;
		case "Server":
			response.setStatus(500);
			break;
		default:
			response.setStatus(500);
			logger.error(String.format("Invalid faultCode: %s", faultCode));
			break;
		}

		StringBuilder builder = new StringBuilder();
		XmlBuilder xmlBuilder = new XmlBuilder(builder, false, integration.core());
		// The envelope declares the xsd, xsi and soap prefixes so that the soap: element names
		// below resolve.
		xmlBuilder.open("soap:Envelope")
				.addNamespace("xsd", XmlNamespaces.XSD_SCHEMA_NAMESPACE())
				.addNamespace("xsi", XmlNamespaces.XSI_2001_SCHEMA_NAMESPACE())
				.addNamespace("soap", XmlNamespaces.SOAP_ENVELOPE_SCHEMA_NAMESPACE())
				.open("soap:Body")
				.open("soap:Fault")
				.writeKeyValue("faultcode", faultCode)
				.writeKeyValue("faultstring", faultString);

		// Actor and detail are optional, and each is left out of the fault entirely when it is
		// null.
		if (faultActor != null) {
			xmlBuilder.writeKeyValue("faultactor", faultActor);
		}
		if (detail != null) {
			// The detail text is wrapped in a message element with its own namespace prefix, and
			// both elements opened here are closed again so the nesting stays balanced.
			xmlBuilder.open("detail").open("mxsoapfaultdetail:message").addNamespace("mxsoapfaultdetail", "http://www.dravivo.dom/mxsoapfaultdetail").writeText(detail).close().close();
		}
		// These three closes end Fault, Body and Envelope, in that order.
		xmlBuilder.close()
				.close()
				.close();
		// The finished XML string is written out under the content type and status set above.
		writeMessage(response, builder.toString(), null, logger);
	}
}

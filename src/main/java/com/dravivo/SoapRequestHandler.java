/*
 * Serves SOAP web-service calls addressed by a path of the form service or service/version. The
 * path picks a ModelVersionedService from a map keyed by service name and then by version number.
 * The request is parsed into a SOAP envelope, its header is handed to a header processor that
 * yields the session context, and the body is processed with that context to write the response.
 * Failures of type Exception end in processRequest, which logs them and writes a SOAP fault
 * envelope instead.
 */
package com.dravivo;

import com.ctc.wstx.stax.WstxInputFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.integration.internal.InternalIntegration;
import com.dravivo.integration.IntegrationConstants;
import com.dravivo.integration.WebserviceException;
import com.dravivo.integration.model.webservices.ModelVersionedService;
import com.dravivo.integration.webservices.publish.WebserviceHandler;
import com.dravivo.integration.webservices.publish.handling.WebServiceCallBodyProcessor;
import com.dravivo.integration.webservices.publish.handling.WebServiceCallHeaderProcessor;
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
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.axiom.soap.SOAPModelBuilder;
import org.apache.commons.lang3.SystemUtils;

public class SoapRequestHandler extends WebserviceHandler {

	private final LocalComponent component;
	/**
	 * The outer key is the service name and the inner key the version number; a path without a
	 * version looks up key 0.
	 */
	private final Map<String, Map<Integer, ModelVersionedService>> servicesByName;
	private final ILogNode logger;
	private final InternalIntegration integration;

	public SoapRequestHandler(final InternalIntegration integration, final LocalComponent component, final Map<String, Map<Integer, ModelVersionedService>> servicesByName) {
		super();
		this.integration = integration;
		this.component = component;
		this.servicesByName = servicesByName;
		this.logger = component.core().getLogger(IntegrationConstants.WebServicesLogNodeName());
	}

	@Override
	public void processRequest(final IMxRuntimeRequest request, final IMxRuntimeResponse response, final String remainingPath) {
		// Set before anything is written, so fault responses are UTF-8 too.
		response.setCharacterEncoding("UTF-8");
		try {
			if (remainingPath == null || "".equals(remainingPath) || "/".equals(remainingPath)) {
				throw new WebserviceException("Client", "Service name should be specified");
			}

			final String[] splitPath = remainingPath.split("/");
			// Example: "Orders" yields version 0, "Orders/2" version 2 and "Orders/v2" a Client
			// fault; path parts after the second are ignored.
			final boolean latestVersion = splitPath.length == 1;
			// A non-numeric version becomes a Client fault.
			final int versionNr;
			try {
				versionNr = latestVersion ? 0 : Integer.parseInt(splitPath[1]);
			} catch (final NumberFormatException e) {
				throw new WebserviceException("Client", "Unknown service version '" + splitPath[1] + "'");
			}
			dispatch(request, response, splitPath[0], versionNr);
		}
		catch (final Exception ex)
		{
			if (ex instanceof WebserviceException) {
				final WebserviceException fault = (WebserviceException) ex;

				// Client faults are logged at debug only, as they come from the request; all other
				// faults are logged at error.
				if (fault.getFaultCode().equals("Client"))
					this.logger.debug("Exception occurred while processing webservice request",fault);
				else
					this.logger.error("Exception occurred while processing webservice request",fault);

				writeFault(response, fault.getFaultCode(), fault.getFaultString(), fault.getFaultActor(), fault.getDetail());
			} else {
				this.logger.error("Exception occurred while processing webservice request", ex);
				// Any other exception becomes a Server fault carrying its message, with no actor
				// or detail.
				writeFault(response, "Server", ex.getMessage(), null, null);
			}
		}
	}

	private void dispatch(final IMxRuntimeRequest request, final IMxRuntimeResponse response, final String requestedService, final int requestedVersionNr) throws WebserviceException {
		ModelVersionedService theService = null;
		try {
			final Map<Integer, ModelVersionedService> versions = servicesByName.get(requestedService);
			// checkNotNull throws a NullPointerException with the formatted message, such as
			// Unknown service 'Orders', which the catch turns into a Client fault.
			Preconditions.checkNotNull(versions, "Unknown service '%s'", requestedService);
			theService = versions.get(requestedVersionNr);
			Preconditions.checkNotNull(theService, "Unknown service version '%s'", requestedVersionNr);
		}
		catch (final NullPointerException e) {
			// checkNotNull reports an unknown service or version as a NullPointerException
			throw new WebserviceException("Client", e.getMessage());
		}
		try {
			// Read request stream
			final InputStream requestStream = openRequestStream(request, requestedService);
			final XMLInputFactory inputFactory = new WstxInputFactory();
			// External entities are switched off, and any entity the reader still resolves gets
			// empty content, so the request cannot pull in outside data.
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			inputFactory.setXMLResolver(new XMLResolver() {
				@Override
				public Object resolveEntity(final String publicID, final String systemID, final String baseURI, final String namespace) {
					return new ByteArrayInputStream(new byte[0]);
				}
			});
			final XMLStreamReader reader = inputFactory.createXMLStreamReader(requestStream);

			// Parse to SOAPEnvelope
			final SOAPModelBuilder builder = OMXMLBuilderFactory.createStAXSOAPModelBuilder(reader);
			// The header is handled before the body, and the body is only processed with the
			// context the header processor returns.
			final SOAPHeader soapHeader = builder.getSOAPEnvelope().getHeader();

			// Authenticate user
			final WebServiceCallHeaderProcessor authenticator = new WebServiceCallHeaderProcessor(this.integration);
			final IContext ctx = authenticator.authenticate(theService, soapHeader);

			// Write SOAPBody
			final SOAPBody soapBody = builder.getSOAPEnvelope().getBody();
			final WebServiceCallBodyProcessor writer = new WebServiceCallBodyProcessor(this.integration);
			writer.executeOperation(response, soapBody, theService, ctx);

		} catch (final XMLStreamException e) {
			throw new WebserviceException("Client", "Error parsing SOAP request", e);
		} catch (final IOException e) {
			throw new WebserviceException("Client", "Error parsing SOAP request", e);
		} catch (final FactoryConfigurationError e) {
			throw new WebserviceException("Server", "Error parsing SOAP request", e);
		}

		// Only reached when the call completed without throwing.
		if (this.logger.isDebugEnabled()) {
			this.logger.debug("Web service request from " + request.getRemoteAddr() + " finished");
		}

	}

	private InputStream openRequestStream(final IMxRuntimeRequest request, final String service) throws IOException {
		if (this.logger.isDebugEnabled()) {
			this.logger.debug("Incoming web service request from " + request.getRemoteAddr() + " for service '" + service);
		}
		if (this.logger.isTraceEnabled()) {
			// At trace level the whole request is read into a string to log it, and parsing
			// continues from a UTF-8 copy of that string.
			final String requestString = request.getRequestString();
			this.logger.trace("Incoming web service request data:" + SystemUtils.LINE_SEPARATOR + requestString);
			// The copy is encoded as UTF-8.
			return new ByteArrayInputStream(requestString.getBytes(StandardCharsets.UTF_8));
		} else {
			return request.getInputStream();
		}
	}

	/**
	 * Builds a SOAP fault envelope as text and passes it to writeMessage: soap:Envelope with the
	 * xsd, xsi and soap namespaces, then soap:Body, soap:Fault, faultcode, faultstring and the
	 * optional faultactor and detail. The XmlWriter writes the XML declaration itself, and since
	 * its header is never closed, namespace declarations land as attributes on the tag just
	 * started.
	 */
	@VisibleForTesting
	void writeFault(final IMxRuntimeResponse response, final String faultCode, final String faultString, final String faultActor, final String detail) {
		response.setContentType("text/xml");
		final StringBuilder faultXml = new StringBuilder();
		// indent is false, so apart from the line break declareNamespace puts before each xmlns
		// attribute, the fault is written on one line.
		final XmlWriter wr = new XmlWriter(faultXml, XmlWriter.DocType.XML, false, this.component.core());
		// Start Envelope
		wr.startDefaultElement("soap:Envelope").declareNamespace("xsd", XmlNamespaces.xsdNamespace).declareNamespace("xsi", XmlNamespaces.xsiNamespace).declareNamespace("soap", XmlNamespaces.soapEnvelopeNamespace);

		// Start body
		wr.startDefaultElement("soap:Body");
		// Start fault
		wr.startDefaultElement("soap:Fault");
		// faultcode and faultstring carry no prefix because the writer's default prefix is empty;
		// writeText escapes their text.
		wr.writeElement("faultcode", faultCode);
		wr.writeElement("faultstring", faultString);

		if (faultActor != null) {
			wr.writeElement("faultactor", faultActor);
		}

		if (detail != null) {
			// Start Detail
			wr.startDefaultElement("detail");
			// Write message
			wr.startDefaultElement("mxsoapfaultdetail:message");
			// Declared while the start tag is still open, so the prefix is bound on the element
			// that uses it.
			wr.declareNamespace("mxsoapfaultdetail", "http://www.dravivo.dom/mxsoapfaultdetail");
			// The detail is escaped, so any markup in it appears as text.
			wr.writeText(detail);
			// End message
			wr.endElement();
			// End Detail
			wr.endElement();
		}

		// End fault
		wr.endElement();
		// End body
		wr.endElement();
		// End envelope
		wr.endElement();

		writeMessage(response, faultXml.toString(), null, logger);
	}
}

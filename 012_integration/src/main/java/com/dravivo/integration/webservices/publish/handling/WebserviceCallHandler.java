/*
 * Executes incoming SOAP calls against published services and turns exceptions into SOAP fault
 * responses. processRequest reads the service name and an optional version from the path.
 * handleSoapRequest then resolves the versioned service from the shared map and parses the request
 * with a StAX reader that does not load external entities. It hands the header to the header
 * processor for authentication, then passes the body and the returned user context to the body
 * processor, which runs the operation and writes the reply. Exceptions from these steps reach
 * processRequest's catch, which logs "Client" faults at debug and others at error, then writes a
 * fault envelope with status 400 or 500.
 */
package com.dravivo.integration.webservices.publish.handling;

import com.ctc.wstx.api.WstxInputProperties;
import com.ctc.wstx.stax.WstxInputFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.integration.Integration;
import com.dravivo.integration.IntegrationConstants;
import com.dravivo.integration.WebserviceException;
import com.dravivo.integration.model.webservices.ModelVersionedService;
import com.dravivo.integration.webservices.publish.WebserviceHandler;
import com.dravivo.integration.xml.XmlBuilder;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.m2ee.api.IMxRuntimeResponse;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Map;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.impl.builder.StAXSOAPModelBuilder;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

public class WebserviceCallHandler
extends WebserviceHandler {
    private final LocalComponent component;
    private final Map<String, Map<Integer, ModelVersionedService>> publishedServices;
    private final ILogNode logger;
    private final Integration integration;

    public WebserviceCallHandler(Integration integration, LocalComponent component, Map<String, Map<Integer, ModelVersionedService>> publishedServices) {
        this.integration = integration;
        this.component = component;
        this.publishedServices = publishedServices;
        this.logger = component.core().getLogger(IntegrationConstants.WebServicesLogNodeName());
    }

    @Override
    public void processRequest(IMxRuntimeRequest request, IMxRuntimeResponse response, String path) {
        response.setCharacterEncoding(StandardCharsets.UTF_8.toString());
        try {
            // A blank path or a bare "/" names no service, so it becomes a "Client" fault answered
            // with status 400.
            if (StringUtils.isBlank(path) || "/".equals(path)) {
                throw new WebserviceException("Client", "Service name should be specified");
            }
            String[] pathParts = path.split("/");
            // "Orders" gives version 0 and "Orders/3" gives 3; "Orders/" also gives one part,
            // because split drops trailing empty strings. Parts after the second are never read.
            boolean omitVersion = pathParts.length == 1;
            String serviceName = pathParts[0];
            // A non-numeric version becomes a "Client" fault.
            final int serviceVersion;
            try {
                serviceVersion = omitVersion ? 0 : Integer.parseInt(pathParts[1]);
            }
            catch (final NumberFormatException e) {
                throw new WebserviceException("Client", "Unknown service version '" + pathParts[1] + "'");
            }
            this.handleSoapRequest(request, response, serviceName, serviceVersion);
        }
        catch (Exception e) {
            // A WebserviceException keeps its own code, string, actor and detail; any other
            // exception becomes a "Server" fault carrying only its message.
            if (e instanceof WebserviceException) {
                WebserviceException webserviceException = (WebserviceException)e;
                if (webserviceException.getFaultCode().equals("Client")) {
                    this.logger.debug("Exception occurred while processing webservice request", webserviceException);
                } else {
                    this.logger.error("Exception occurred while processing webservice request", webserviceException);
                }
                this.writeFault(response, webserviceException.getFaultCode(), webserviceException.getFaultString(), webserviceException.getFaultActor(), webserviceException.getDetail());
            } else {
                this.logger.error("Exception occurred while processing webservice request", e);
                this.writeFault(response, "Server", e.getMessage(), null, null);
            }
        }
    }

    private void handleSoapRequest(IMxRuntimeRequest request, IMxRuntimeResponse response, String serviceName, int serviceVersion) throws WebserviceException {
        ModelVersionedService versionedService;
        try {
            Map<Integer, ModelVersionedService> versions = this.publishedServices.get(serviceName);
            // checkNotNull throws NullPointerException with the formatted message, for example
            // "Unknown service 'Orders'"; the catch below turns it into a "Client" fault, so an
            // unknown service or version yields 400.
            Preconditions.checkNotNull(versions, "Unknown service '%s'", new Object[]{serviceName});
            versionedService = versions.get(serviceVersion);
            Preconditions.checkNotNull(versionedService, "Unknown service version '%s'", new Object[]{serviceVersion});
        }
        catch (NullPointerException e) {
            throw new WebserviceException("Client", e.getMessage());
        }
        try {
            InputStream inputStream = this.getRequestStream(request, serviceName);
            WstxInputFactory inputFactory = new WstxInputFactory();
            // With external entities off and every DTD resolved to an empty stream, the parser
            // reads nothing beyond the request itself.
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            inputFactory.setProperty(WstxInputProperties.P_DTD_RESOLVER, (XMLResolver)(publicID, systemID, baseURI, namespace) -> new ByteArrayInputStream(new byte[0]));
            XMLStreamReader xmlReader = inputFactory.createXMLStreamReader(inputStream);
            StAXSOAPModelBuilder soapBuilder = new StAXSOAPModelBuilder(xmlReader);
            SOAPHeader soapHeader = soapBuilder.getSOAPEnvelope().getHeader();
            // The header is processed before the body is fetched, and the context returned here is
            // the one the operation runs under.
            IContext userContext = new WebServiceCallHeaderProcessor(this.integration, this.component).authenticate(versionedService, soapHeader);
            SOAPBody soapBody = soapBuilder.getSOAPEnvelope().getBody();
            new WebServiceCallBodyProcessor(this.component).executeOperation(response, soapBody, versionedService, userContext);
        }
        catch (XMLStreamException | IOException e) {
            throw new WebserviceException("Client", "Error parsing SOAP request", e);
        }
        catch (FactoryConfigurationError e) {
            throw new WebserviceException("Server", "Error parsing SOAP request", e);
        }
        // Reached only when parsing and the operation finished without throwing.
        if (this.logger.isDebugEnabled()) {
            this.logger.debug("Web service request from " + request.getRemoteAddr() + " finished");
        }
    }

    private InputStream getRequestStream(IMxRuntimeRequest request, String serviceName) throws IOException {
        if (this.logger.isDebugEnabled()) {
            this.logger.debug("Incoming web service request from " + request.getRemoteAddr() + " for service '" + serviceName);
        }
        // Without trace logging, the raw stream goes straight to the parser and is never buffered.
        if (!this.logger.isTraceEnabled()) {
            return request.getInputStream();
        }
        // With tracing on, the request is read fully so it can be logged and then parsed from memory
        String requestString = request.getRequestString();
        this.logger.trace("Incoming web service request data:" + SystemUtils.LINE_SEPARATOR + requestString);
        Enumeration<String> headers = request.getHttpServletRequest().getHeaderNames();
        while (headers.hasMoreElements()) {
            String headerKey = headers.nextElement();
            // Each header is logged as its own trace entry, after the request text.
            this.logger.trace(String.format("Header %s: %s%s", headerKey, request.getHeader(headerKey), SystemUtils.LINE_SEPARATOR));
        }
        // The request text is encoded as UTF-8 for the parser, independent of the platform charset.
        return new ByteArrayInputStream(requestString.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Package-private so tests can call it; the actor and detail elements are written only when
     * their arguments are non-null.
     */
    @VisibleForTesting
    void writeFault(IMxRuntimeResponse response, String faultCode, String faultString, String faultActor, String detail) {
        response.setContentType("text/xml");
        // "Client" maps to 400 and "Server" to 500; any other code still appears unchanged in the
        // envelope, but with status 500 and an error log entry.
        switch (faultCode) {
            case "Client": {
                response.setStatus(400);
                break;
            }
            case "Server": {
                response.setStatus(500);
                break;
            }
            default: {
                response.setStatus(500);
                this.logger.error(String.format("Invalid faultCode: %s", faultCode));
            }
        }
        StringBuilder xml = new StringBuilder();
        XmlBuilder xb = new XmlBuilder(xml, XmlBuilder.DocumentType.XML, false, this.component.core());
        // Builds a SOAP 1.1 envelope declaring the xsd, xsi and soap prefixes, then opens Body and
        // Fault and writes faultcode and faultstring.
        xb.open("soap:Envelope").addNamespace("xsd", "http://www.w3.org/2001/XMLSchema").addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance").addNamespace("soap", "http://schemas.xmlsoap.org/soap/envelope/").open("soap:Body").open("soap:Fault").writeKeyValue("faultcode", faultCode).writeKeyValue("faultstring", faultString);
        if (faultActor != null) {
            xb.writeKeyValue("faultactor", faultActor);
        }
        if (detail != null) {
            // The detail text sits in a message element in its own namespace, and the two elements
            // opened here are closed at once.
            xb.open("detail").open("mxsoapfaultdetail:message").addNamespace("mxsoapfaultdetail", "http://www.dravivo.dom/mxsoapfaultdetail").writeText(detail).close().close();
        }
        // Closes Fault, Body and Envelope, in that order, matching the three opens above.
        xb.close().close().close();
        writeMessage(response, xml.toString(), null, this.logger);
    }
}

/*
 * Sends a SOAP request built from a RequestInfo and wraps the reply as an IWebserviceResponse,
 * using either a JAX-WS Dispatch from an imported webservice definition or a plain HTTP POST with
 * Apache HttpClient. The public entry point renders the header and body parts with Axiom. It takes
 * the Dispatch path when a definition is present and the HTTP path otherwise; the deprecated
 * overloads feed caller-built XML into the same HTTP path. The SOAP version comes from the
 * imported service (1.1 or 1.2) and defaults to 1.1. Dispatch calls run under Metro's classloader
 * inside privileged actions, while the HTTP path shuts its client down on a runtime failure or a
 * non-200 status.
 */
package com.dravivo.integration.webservices.call;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.core.conf.Configuration;
import com.dravivo.core.impl.MxRuntimeImpl;
import com.dravivo.integration.WebserviceException;
import com.dravivo.integration.model.webservices.ModelSoapVersion;
import com.dravivo.integration.webservices.WebserviceConstants;
import com.dravivo.integration.webservices.call.messageparts.AdvancedMessagePart;
import com.dravivo.integration.webservices.call.messageparts.CustomMessageRequestPart;
import com.dravivo.integration.webservices.call.messageparts.MappingRequestPart;
import com.dravivo.integration.webservices.call.messageparts.MessageRequestPart;
import com.dravivo.integration.webservices.call.messageparts.SimpleMessageRequestPart;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.IWebserviceResponse;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.util.classloading.Runner;
import com.sun.xml.ws.api.SOAPVersion;
import com.sun.xml.ws.api.message.Message;
import com.sun.xml.ws.api.message.Messages;
import com.sun.xml.ws.developer.SchemaValidationFeature;
import com.sun.xml.ws.dump.MessageDumpingFeature;
import com.sun.xml.ws.runtime.config.MetroConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceFeature;
import javax.xml.ws.handler.MessageContext;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMException;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;

public class WebserviceCaller {
    /**
     * Shared by every call; trace level also turns on message dumping and envelope logging, and
     * debug level logs whole HTTP response bodies.
     */
    private static ILogNode logger = MxRuntimeImpl.getInstance().getLogger("WebServices");

    /**
     * Supports both calls through an imported webservice definition and direct HTTP calls.
     */
    public static IWebserviceResponse call(Configuration config, String endpointUrl, String soapAction, RequestInfo requestInfo) throws WebserviceException, IOException {
        logger.debug("Building request for '" + soapAction + "' call to '" + endpointUrl + "'");
        // With a definition this branch always returns, so the HttpClient code below runs only
        // when no definition is set.
        if (requestInfo.getImportedWebserviceDefinition() != null) {
            ByteArrayInputStream body;
            boolean sendOnlyBody;
            try {
                MessageRequestPart header = requestInfo.getHeader();
                // A header counts as custom if it is a simple or advanced part with a non-empty
                // element name, a custom part with non-empty text, or any mapping part. Then the
                // full envelope is sent in MESSAGE mode. Otherwise only the first body element is
                // sent in PAYLOAD mode and Metro adds the envelope. For example, a
                // SimpleMessageRequestPart with an empty element name takes the body-only route.
                if ((header instanceof SimpleMessageRequestPart && !StringUtils.isEmpty(((SimpleMessageRequestPart) header).getElementName())) || (header instanceof AdvancedMessagePart && !StringUtils.isEmpty(((AdvancedMessagePart) header).getElementName())) || (header instanceof CustomMessageRequestPart && !StringUtils.isEmpty(((CustomMessageRequestPart) header).getText()))
                        || (header instanceof MappingRequestPart)) {
                    // custom header: build entire message
                    body = new ByteArrayInputStream(buildSOAPRequestMessage(requestInfo));
                    sendOnlyBody = false;
                } else {
                    // build only the body
                    body = new ByteArrayInputStream(buildSOAPRequestBody(requestInfo));
                    sendOnlyBody = true;
                }
            } catch (XMLStreamException e) {
                // Axiom stream errors surface as a WebserviceException with fault code "Server",
                // naming the operation.
                throw new WebserviceException("Server", "Error while building SOAP message for operation '" + soapAction + "'", e);
            }
            // Only this path uses the custom HTTP headers, schema validation, timeout and one-way
            // flag; the HttpClient path below ignores them.
            return call(config, requestInfo.getImportedWebserviceDefinition(), requestInfo.getServiceName(), endpointUrl, soapAction, body, requestInfo.useHttpAuthentication(), requestInfo.getHttpAuthenticationUserName(), requestInfo.getHttpAuthenticationPassword(), requestInfo.getCustomHttpHeaders(),
                    sendOnlyBody, requestInfo.shouldValidate(), requestInfo.getRequestTimeout(), requestInfo.callAsOneWayService());
        }
        
        ByteArrayEntity requestEntity;
        try {
            // build entire message
            requestEntity = new ByteArrayEntity(buildSOAPRequestMessage(requestInfo));
        } catch (XMLStreamException e) {
            throw new WebserviceException("Server", "Error while building SOAP message for operation '" + soapAction + "'", e);
        }
        requestEntity.setContentType("text/xml");
        requestEntity.setContentEncoding("UTF-8");
        // With no definition, getSOAPVersion falls back to SOAP 1.1, so this envelope is always a
        // 1.1 envelope.
        return call(endpointUrl, soapAction, requestEntity, requestInfo.useHttpAuthentication(), requestInfo.getHttpAuthenticationUserName(), requestInfo.getHttpAuthenticationPassword());
    }

    @Deprecated
    public static IWebserviceResponse call(String endpointUrl, String soapAction, String soapRequestMessage, boolean useHttpAuthentication, String httpAuthenticationUserName,
            String httpAuthenticationPassword) throws WebserviceException, IOException {
        // The full request text is logged only at trace level, so credentials inside the XML
        // appear only there.
        if (logger.isTraceEnabled()) logger.trace("Calling webservice " + endpointUrl + ":" + soapAction + " with custom request: " + soapRequestMessage);
        return call(endpointUrl, soapAction, getStringRequestEntity(soapRequestMessage), useHttpAuthentication, httpAuthenticationUserName, httpAuthenticationPassword);
    }

    /**
     * Any exception from the entity constructor arrives wrapped in a PrivilegedActionException and
     * is rethrown unchecked.
     */
    private static StringEntity getStringRequestEntity(final String soapRequestMessage) {
        try {
            return AccessController.doPrivileged(new PrivilegedExceptionAction<StringEntity>() {
                @Override
                public StringEntity run() throws Exception {
                    return new StringEntity(soapRequestMessage, ContentType.create("text/xml", "UTF-8"));
                }
            });
        } catch (PrivilegedActionException e) {
            throw new DravivoRuntimeException(e);
        }
    }
    
    @Deprecated
    public static IWebserviceResponse call(String endpointUrl, String soapAction, String soapRequestMessage) throws WebserviceException, IOException {
        // Authentication is off, so the empty user name and password are never read.
        return call(endpointUrl, soapAction, soapRequestMessage, false, "","");
    }

    @Deprecated
    public static IWebserviceResponse call(String endpointUrl, String soapAction, InputStream requestStream) throws WebserviceException, IOException {
        // The whole stream is read, so the content length is exact.
        ByteArrayEntity requestEntity = new ByteArrayEntity(IOUtils.toByteArray(requestStream));
        requestEntity.setContentType("text/xml");
        requestEntity.setContentEncoding("UTF-8");
        return call(endpointUrl, soapAction, requestEntity, false, "","");
    }

    /**
     * Builds a fresh client for each call, posts the entity and checks the status. On success the
     * client is passed on with the open response stream and is not shut down here; it is shut down
     * only on the failure paths below.
     */
    private static IWebserviceResponse call(String endPointUrl, String soapAction, HttpEntity requestEntity, boolean useHttpAuthentication, String httpAuthenticationUserName, String httpAuthenticationPassword) throws WebserviceException, IOException {
        String validatedUrl = trimAndValidateURL(endPointUrl);

        DefaultHttpClient client = getDefaultClient();
        // Routing follows the JVM default ProxySelector, so the standard proxy system properties
        // decide the route; getDefaultClient only adds proxy credentials.
        client.setRoutePlanner(new ProxySelectorRoutePlanner(client.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
        
        HttpPost postMethod = new HttpPost(validatedUrl);
        postMethod.setEntity(requestEntity);
        postMethod.setHeader("Host", new URL(validatedUrl).getHost());
        postMethod.setHeader("SOAPAction", soapAction);
        if (useHttpAuthentication) {
            // The token is "user:password" in Base64 over the platform-default bytes; for user "a"
            // and password "b" the header is "Basic YTpi".
            String basicAuthToken = httpAuthenticationUserName + ":" + httpAuthenticationPassword;
            postMethod.setHeader("Authorization", "Basic " + Base64.encodeBase64String(basicAuthToken.getBytes()));
        }

        postMethod.setEntity(requestEntity);
        
        logger.debug("Requesting '" + soapAction + "' at '" + validatedUrl + "'");
        HttpResponse response;
        try {
            response = executePostMethod(postMethod, client);
        } catch (RuntimeException e) {
            client.getConnectionManager().shutdown();
            throw e;
        }
        logger.debug("Response received from '" + soapAction + "' at '" + validatedUrl + "'");
        int responseCode = response.getStatusLine().getStatusCode();
        
        InputStream responseStream = response.getEntity().getContent();
        
        // At debug level the body is read fully into a string for logging and replaced by a new
        // stream over that text, so it can still be read afterwards.
        if (logger.isDebugEnabled())
            responseStream = logResponseBody(soapAction, responseStream);
        
        // A 500 is read as a SOAP fault and its body is put into the exception text; the client is
        // shut down once the body has been read.
        if (responseCode == 500) {
            try {
                // The fault body is read before the finally block runs, so the stream is consumed
                // while the connection is still open.
                throw new WebserviceException("Server", "Invalid webservice call, received SOAP fault response:\n" + IOUtils.toString(responseStream));
            } finally {
                client.getConnectionManager().shutdown();
            }
        }
        
        // Any other code, such as 404, fails with the status in the message and without the body.
        if (responseCode != 200) {
            client.getConnectionManager().shutdown();
            throw new WebserviceException("Server", "Encountered unexpected HTTP response code (" + responseCode + ") after calling webservice at " + validatedUrl);
        }
        return new WebserviceResponse(responseStream, client);
    }

    /**
     * Looks up the imported service by name and builds the port QName from the definition's
     * namespace and that service's port name. The one-way flag makes the response wrap a null
     * source.
     */
    private static IWebserviceResponse call(final Configuration configuration, final ImportedWebserviceDefinition def, final String serviceName, String postLocation, final String operationName, final InputStream body, final boolean useHttpAuthentication, final String username, final String password, final Map<String, Object> httpHeaders, final boolean replaceBody, final boolean shouldValidate, final int requestTimeOut, final boolean callAsOneWayService) throws WebserviceException {
        final String validatedUrl = trimAndValidateURL(postLocation);
        
        final ImportedService imporedService = def.getService(serviceName);
        
        // the dispatch client is created and invoked using the classloader of Metro
        final QName portName = new QName(def.getNamespaceURI(), imporedService.getPortName());
        // The privileged action from createDispatch runs inside the Runner, so both the
        // classloader switch and the privileges cover building, invoking and reading the Dispatch.
        SAXSource resp = new Runner<SAXSource>() {
            @Override
            public SAXSource execute() {
                return AccessController.doPrivileged(createDispatch(configuration, portName, replaceBody, validatedUrl, operationName, useHttpAuthentication, username, password, httpHeaders, body, imporedService, shouldValidate, requestTimeOut, callAsOneWayService));
            }
        }.runUsingClassLoaderOf(MetroConfig.class);
        
        return new WebserviceResponse(resp);
    }

    /**
     * Only builds the action; nothing is sent until the caller runs it. All arguments are captured
     * as finals.
     */
    private static PrivilegedAction<SAXSource> createDispatch(final Configuration config, final QName portName, final boolean replaceBody, final String postLocation, final String soapAction, 
            final boolean useHttpAuthentication, final String username, final String password, final Map<String, Object> httpHeaders, final InputStream body, 
            final ImportedService imporedService, final boolean shouldValidate, final int requestTimeOut, final boolean callAsOneWayService) {
        return new PrivilegedAction<SAXSource>() {
            @Override
            public SAXSource run() {
                MessageDumpingFeature dumpingFeature = null;
                SAXSource saxSource;
                // Dumping is skipped for one-way calls because there is no response message to
                // dump.
                if (logger.isTraceEnabled() && !callAsOneWayService) {
                    dumpingFeature = new MessageDumpingFeature();
                }

                // replaceBody is true when the request had no custom header: the body stream holds
                // only the payload element, and Metro wraps it in its own envelope.
                if (replaceBody) {
                    // create a payload-view dispatch which sends our custom body
                    Dispatch<Source> dispatch = createDispatchObject(imporedService.getService(config), portName, Source.class, Service.Mode.PAYLOAD, shouldValidate, dumpingFeature);
                    setRequestContextValues(dispatch.getRequestContext(), imporedService, postLocation, soapAction, useHttpAuthentication, username, password, httpHeaders, requestTimeOut);

                    StreamSource mxRequest = new StreamSource(body);
                    logger.debug("Requesting '" + soapAction + "' at '" + postLocation + "'");
                    try {
                        if (callAsOneWayService) {
                            // One-way calls return null, which is passed on to the response
                            // object.
                            saxSource = null;
                            dispatch.invokeOneWay(mxRequest);
                        } else {
                            // The cast relies on Metro handing back a SAXSource for a Source
                            // payload dispatch.
                            saxSource = (SAXSource) dispatch.invoke(mxRequest);
                        }
                    } finally {
                        // This runs in finally, so dumps are traced even when the invoke fails.
                        // The first dumped message is skipped and only the next one is logged.
                        if (dumpingFeature != null) {
                            dumpingFeature.nextMessage();
                            logger.trace(dumpingFeature.nextMessage());
                        }
                    }
                    logger.debug("Response received from '" + soapAction + "' at '" + postLocation + "'");
                } else {
                   // MESSAGE mode: the body stream is the full serialized envelope, custom header
                   // included.
                   Dispatch<Message> dispatch = createDispatchObject(imporedService.getService(config), portName, Message.class, Service.Mode.MESSAGE, shouldValidate, dumpingFeature);
                    setRequestContextValues(dispatch.getRequestContext(), imporedService, postLocation, soapAction, useHttpAuthentication, username, password, httpHeaders, requestTimeOut);

                    Message microRequest;
                    try {
                        // The envelope is parsed with the imported service's SOAP version. An
                        // undefined version raises a checked WebserviceException, which is wrapped
                        // because run() cannot throw checked exceptions.
                        microRequest = Messages.create(new StreamSource(body), getSOAPVersion(imporedService));
                    } catch (WebserviceException e) {
                        throw new DravivoRuntimeException(e);
                    }
                    logger.debug("Requesting '" + soapAction + "' at '" + postLocation + "'");
                    try {
                        if (callAsOneWayService) {
                            saxSource = null;
                            dispatch.invokeOneWay(microRequest);
                        } else {
                            Message microResponse = dispatch.invoke(microRequest);
                            // Only the body payload is returned, so both modes hand the caller the
                            // same shape of result.
                            saxSource = (SAXSource) microResponse.readPayloadAsSource();
                        }
                    } finally {
                        if (dumpingFeature != null) {
                            dumpingFeature.nextMessage();
                            logger.trace(dumpingFeature.nextMessage());
                        }
                    }
                    logger.debug("Response received from '" + soapAction + "' at '" + postLocation + "'");
                }
                return saxSource;
            }
        };
    }
    
    /**
     * Returns a Dispatch object we can configure. Use setRequestContextValues to set the context values.
     */
    private static <T> Dispatch<T> createDispatchObject(Service service, QName portName, Class<T> type, Service.Mode mode, boolean shouldValidate, MessageDumpingFeature dumpingFeature) {
       // Adds the dumping feature when it is given, and schema validation through
       // WebserviceValidationErrorHandler when it is requested; with neither, the dispatch is
       // created with an empty feature array.
       List<WebServiceFeature> featureList = Lists.newArrayList();
       if (dumpingFeature != null) {
           featureList.add(dumpingFeature);
       }
       if (shouldValidate) {
           featureList.add(new SchemaValidationFeature(WebserviceValidationErrorHandler.class));
       }
       WebServiceFeature[] featureArray = new WebServiceFeature[featureList.size()];
       featureList.toArray(featureArray);
       Dispatch<T> dispatch = service.createDispatch(portName, type, mode, featureArray);
       return dispatch;
    }
 
    /**
     * Sets the endpoint, the SOAPAction, optional timeout, SSL factory and credentials, and the
     * HTTP headers on the Dispatch request context. It must run before invoke.
     */
    private static void setRequestContextValues(Map<String, Object> requestContext, ImportedService imporedService, String postLocation, String soapAction, boolean useHttpAuthentication,
            String username, String password, Map<String, Object> httpHeaders, int requestTimeOut) {
        requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, postLocation);
        requestContext.put(BindingProvider.SOAPACTION_USE_PROPERTY, true);
        requestContext.put(BindingProvider.SOAPACTION_URI_PROPERTY, soapAction);
        if (requestTimeOut > 0) {
            // The request timeout is given in seconds and stored in milliseconds, so 30 becomes
            // 30000; zero or a negative value leaves Metro's default in place.
            requestContext.put("com.sun.xml.ws.request.timeout", requestTimeOut * 1000); 
        }        
        
        // A per-service socket factory overrides the default HTTPS socket setup for this dispatch
        // only.
        if (imporedService.getCustomSSLSocketFactory() != null) {
            requestContext.put("com.sun.xml.ws.transport.https.client.SSLSocketFactory", imporedService.getCustomSSLSocketFactory());
        }       
        
        if (useHttpAuthentication) {
            requestContext.put(BindingProvider.USERNAME_PROPERTY, username);
            requestContext.put(BindingProvider.PASSWORD_PROPERTY, password);
        }
        
        // Each custom header becomes a single-value list with String.valueOf, so a null value is
        // sent as the text "null". httpHeaders itself must not be null.
        Map<String, List<String>> httpheaderMap = Maps.newHashMap();
        
        for (Entry<String, Object> entry: httpHeaders.entrySet()) {
            httpheaderMap.put(entry.getKey(), Collections.singletonList(String.valueOf(entry.getValue())));
        }               
        requestContext.put(MessageContext.HTTP_REQUEST_HEADERS, httpheaderMap);
    }

    /**
     * Proxy credentials are set only when both http.proxyUser and http.proxyPassword are present.
     * http.proxyPort must then parse as an integer, or parseInt throws.
     */
    private static DefaultHttpClient getDefaultClient() {
        DefaultHttpClient client = new DefaultHttpClient();

        String username = System.getProperty("http.proxyUser");
        String password = System.getProperty("http.proxyPassword");

        if (null != username && null != password) {
            String hostname = System.getProperty("http.proxyHost");
            String port = System.getProperty("http.proxyPort");
            logger.debug("Using proxy credentials '" + username + "' for proxy '" + hostname + ":" + port + "'");
            client.getCredentialsProvider().setCredentials(new AuthScope(hostname, Integer.parseInt(port)), new UsernamePasswordCredentials(username, password));
        }
        return client;
    }

    /**
     * Runs the POST with this class's privileges; an IOException reaches the caller as a
     * DravivoRuntimeException wrapping the PrivilegedActionException.
     */
    private static HttpResponse executePostMethod(final HttpPost post, final DefaultHttpClient client) {
        try {
            return AccessController.doPrivileged(new PrivilegedExceptionAction<HttpResponse>() {
                @Override
                public HttpResponse run() throws IOException {
                    return client.execute(post);
                }
            });
        } catch (PrivilegedActionException e) {
            throw new DravivoRuntimeException(e);
        }
    }

    /**
     * Creates the default envelope for the request's SOAP version and declares the schema and
     * schema-instance prefixes on it. It then renders the header and the body parts and serializes
     * the envelope to bytes.
     */
    private static byte[] buildSOAPRequestMessage(RequestInfo requestInfo) throws XMLStreamException, OMException, WebserviceException {
    	final SOAPFactory soapFactory = getSOAPFactory(requestInfo);
        final SOAPEnvelope envelope = AccessController.doPrivileged(getSOAPEnvelope(soapFactory));
        
        // Each prefix is the QName's local part and its namespace is the QName's URI, so rendered
        // parts can use these prefixes without declaring them.
        envelope.declareNamespace(WebserviceConstants.xmlSchema.getLocalPart(), WebserviceConstants.xmlSchema.getNamespaceURI());
        envelope.declareNamespace(WebserviceConstants.xmlSchemaInstance.getLocalPart(), WebserviceConstants.xmlSchemaInstance.getNamespaceURI());
        
        requestInfo.getHeader().render(soapFactory, envelope.getHeader());
        requestInfo.getBody().render(soapFactory, envelope.getBody());
        
        if (logger.isTraceEnabled()) logger.trace("Created soap envelope:" + SystemUtils.LINE_SEPARATOR + envelope);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        envelope.serialize(output);
        
        return output.toByteArray();
    }

    private static SOAPFactory getSOAPFactory(RequestInfo requestInfo) {
        // The version check and the Axiom factory lookup run under the classloader of Metro's
        // SOAPVersion. Any version other than 1.1 or 1.2 throws.
        SOAPFactory soapFactory = new Runner<SOAPFactory>(){
        	@Override
			protected SOAPFactory execute() throws Exception {
	        	SOAPVersion soapVersion = getSOAPVersion(requestInfo);
	            if (soapVersion == SOAPVersion.SOAP_11) {
	            	return OMAbstractFactory.getSOAP11Factory();
	            } else if (soapVersion == SOAPVersion.SOAP_12) {
	            	return OMAbstractFactory.getSOAP12Factory();
	            } else {
	            	throw new WebserviceException("Server", "Undefined soap version: " + soapVersion);
	            }
			}
		}.runUsingClassLoaderOf(SOAPVersion.class);
		return soapFactory;
	}

	/**
	 * Returns an action and does not run it; buildSOAPRequestMessage runs it under doPrivileged.
	 */
	private static PrivilegedAction<SOAPEnvelope> getSOAPEnvelope(final SOAPFactory soapFactory) {
		return new PrivilegedAction<SOAPEnvelope>() {
            @Override
            public SOAPEnvelope run() {
            	return soapFactory.getDefaultEnvelope();
            }
        };
	}

	private static byte[] buildSOAPRequestBody(RequestInfo requestInfo) throws XMLStreamException, OMException, WebserviceException
    {
		SOAPFactory soapFactory = getSOAPFactory(requestInfo);
        // A temporary, unqualified "Body" element only collects the rendered parts; the wrapper
        // itself is never serialized.
        OMElement body = soapFactory.createOMElement(new QName("Body"));

        requestInfo.getBody().render(soapFactory, body);

        if (logger.isTraceEnabled()) logger.trace("Created soap body:" + SystemUtils.LINE_SEPARATOR + body);
        // Only the first rendered element is sent and any sibling elements are dropped. The body
        // part must render at least one element, because a null here fails at serialize.
        OMElement bodyElement = body.getFirstElement();
        
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bodyElement.serialize(output);
        
        return output.toByteArray();
    }

    private static String trimAndValidateURL(String url) throws WebserviceException {
        final String trimmedUrl = url == null ? null : url.trim();

        try {
            new URI(trimmedUrl);
        } catch (URISyntaxException e) {
            throw new WebserviceException("Client", "URL '" + url + "' is not a valid URL", e);
        }
        
        return trimmedUrl;
    }

    private static InputStream logResponseBody(String operationName, InputStream responseStream)
            throws IOException {
        // Both the read and the rebuilt stream use the platform default charset.
        String responseContent = IOUtils.toString(responseStream);
        
        logger.debug("Response content for '" + operationName + "': \n" + responseContent);
        
        responseStream = IOUtils.toInputStream(responseContent);
        return responseStream;
    }

    /**
     * The imported service decides the version only when both the service name and the definition
     * are set; otherwise SOAP 1.1 is used.
     */
    private static SOAPVersion getSOAPVersion(RequestInfo requestInfo) throws WebserviceException {
        final SOAPVersion soapVersion;
        
        if (requestInfo.getServiceName() != null && requestInfo.getImportedWebserviceDefinition() != null) {
            soapVersion = getSOAPVersion(requestInfo.getImportedWebserviceDefinition().getService(requestInfo.getServiceName()));
        } else {
            soapVersion = SOAPVersion.SOAP_11;
        }
        return soapVersion;
    }
    
    /**
     * Maps the model enum to Metro's version; any other value, null included, raises a "Server"
     * WebserviceException.
     */
    private static SOAPVersion getSOAPVersion(ImportedService importedService) throws WebserviceException {
    	final SOAPVersion soapVersion;
    	if (importedService.getSoapVersion() == ModelSoapVersion.SOAP11) {
    		soapVersion = SOAPVersion.SOAP_11;
    	} else if (importedService.getSoapVersion() == ModelSoapVersion.SOAP12) {
    		soapVersion = SOAPVersion.SOAP_12;
    	} else {
    		throw new WebserviceException("Server", "Undefined soap version: " + importedService.getSoapVersion());
    	}
    	return soapVersion;
    }    
}

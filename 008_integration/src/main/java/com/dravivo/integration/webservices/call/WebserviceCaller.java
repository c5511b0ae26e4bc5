/*
 * Sends a SOAP request and wraps the reply as an IWebserviceResponse, using one of two transports.
 * When the RequestInfo carries an imported webservice definition, Axiom builds either a full
 * envelope or only the body payload, and a JAX-WS Dispatch sends it in MESSAGE or PAYLOAD mode.
 * That send runs as a privileged action under the Runner tied to MetroConfig's class loader.
 * Otherwise, and for the raw string and stream overloads, the bytes are POSTed with Apache
 * HttpClient, with optional Basic authentication and proxy credentials taken from system
 * properties. The SOAP version comes from the imported service and is 1.1 when there is no
 * definition.
 */
package com.dravivo.integration.webservices.call;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.core.conf.Configuration;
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
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;

/**
 * Has no fields, so each call builds its own HTTP client or Dispatch and shares no state with
 * other calls.
 */
public class WebserviceCaller 
{
	/**
	 * The only public entry point that takes a RequestInfo. The presence of an imported definition
	 * alone picks the transport; the endpoint and operation name are used on both paths.
	 */
	public static IWebserviceResponse call(final ILogNode logger, final Configuration configuration, final String endpointAddress, final String soapOperationName, final RequestInfo requestInfo)
		throws WebserviceException, IOException 
	{
		logger.debug("Building request for '" + soapOperationName + "' call to '" + endpointAddress + "'");
		boolean preferStringActionOverEntity = requestInfo.importedWebserviceDefinition() != null;
		if (preferStringActionOverEntity) 
		{
			try 
			{
				final byte [] data = getRequestData(logger, requestInfo);
				// This uses the same header test as getRequestData, so the bytes and the dispatch
				// mode always match. For example, a SimpleMessageRequestPart with an empty element
				// name gives body-only bytes sent in PAYLOAD mode.
				final boolean sendOnlyBody = !isFullMessage(requestInfo.headerPart());
				return WebserviceCaller.call(logger, configuration, requestInfo.importedWebserviceDefinition(), requestInfo.serviceName(), 
											 endpointAddress, soapOperationName, new ByteArrayInputStream(data), requestInfo.useHttpAuthentication(), 
											 requestInfo.httpAuthenticationUserName(), requestInfo.httpAuthenticationPassword(), requestInfo.customHttpHeaders(),
											 sendOnlyBody, requestInfo.shouldValidate(), requestInfo.requestTimeout(), requestInfo.callAsOneWayService()
				);
			} 
			catch (XMLStreamException e) 
			{
				throw new WebserviceException("Server", "Error while building SOAP message for operation '" + soapOperationName + "'", e);
			}
		}
		// Without an imported definition the full envelope is always built, even when the header
		// part is empty. getSOAPVersion then falls back to SOAP 1.1.
		byte [] message;
		try 
		{
			message = buildSOAPRequestMessage(logger, requestInfo);
		} 
		catch (XMLStreamException e) 
		{
			throw new WebserviceException("Server", "Error while building SOAP message for operation '" + soapOperationName + "'", e);
		} 
		final ByteArrayEntity requestEntity = new ByteArrayEntity(message);
		requestEntity.setContentType("text/xml");
		requestEntity.setContentEncoding("UTF-8");
		return call (logger, endpointAddress, soapOperationName, requestEntity, requestInfo.useHttpAuthentication(), requestInfo.httpAuthenticationUserName(), requestInfo.httpAuthenticationPassword());
	}

	/**
	 * Decides whether the header part has content that needs a full envelope. A named simple or
	 * advanced part, a custom part with non-empty text, or any mapping part counts. A null part,
	 * or any other type, yields false because each instanceof test fails.
	 */
	private static boolean isFullMessage(final MessageRequestPart messagePart) 
	{
		if (messagePart instanceof SimpleMessageRequestPart && !StringUtils.isEmpty(((SimpleMessageRequestPart) messagePart).getElementName())) {
			return true;
		}
		if (messagePart instanceof AdvancedMessagePart && !StringUtils.isEmpty(((AdvancedMessagePart) messagePart).getElementName())) {
			return true;
		}
		if (messagePart instanceof CustomMessageRequestPart && !StringUtils.isEmpty(((CustomMessageRequestPart) messagePart).getText())) {
			return true;
		}
		if (messagePart instanceof MappingRequestPart) {
			return true;
		}
		return false;
	}

	/**
	 * Full envelope bytes when the header has content, otherwise only the serialized first body
	 * element.
	 */
	private static byte [] getRequestData(final ILogNode logger, final RequestInfo requestInfo)
			throws WebserviceException, XMLStreamException {
		if (isFullMessage(requestInfo.headerPart())) {
			return buildSOAPRequestMessage(logger, requestInfo);
		} else {
			return buildSOAPRequestBody(logger, requestInfo);
		}
	}

	/**
	 * Logs the raw request only at trace level, then POSTs the string unchanged through the HTTP
	 * path.
	 */
	@Deprecated
	public static IWebserviceResponse call(final ILogNode logger, final String endpointAddress, final String soapOperationName, final String soapRequestMessage, final boolean useHttpAuthentication, final String httpAuthenticationUserName, final String httpAuthenticationPassword) 
		throws WebserviceException, IOException 
	{
		if (logger.isTraceEnabled()) {
			logger.trace("Calling webservice " + endpointAddress + ":" + soapOperationName + " with custom request: " + soapRequestMessage);
		}
		return call(logger, endpointAddress, soapOperationName
				, getStringRequestEntity(soapRequestMessage), useHttpAuthentication, httpAuthenticationUserName
					, httpAuthenticationPassword);
	}

	/**
	 * The entity is built inside a privileged block. The checked PrivilegedActionException is
	 * rethrown unchecked, wrapped in DravivoRuntimeException.
	 */
	private static StringEntity getStringRequestEntity(final String soapRequestMessage) 
	{
		try {
			return AccessController.doPrivileged(new PrivilegedExceptionAction<StringEntity>() 
			{
				@Override
				public StringEntity run() throws Exception {
					return new StringEntity(soapRequestMessage, ContentType.create("text/xml","UTF-8"));
				}});
		} catch (PrivilegedActionException e) {
			throw new DravivoRuntimeException(e);
		}
	}

	@Deprecated
	public static IWebserviceResponse call(ILogNode logger, final String endpointAddress, final String soapOperationName, final String soapRequestMessage) 
		throws WebserviceException, IOException 
	{
		// Authentication is off, so the empty user name and password are never read.
		return WebserviceCaller.call(logger, endpointAddress, soapOperationName, soapRequestMessage, false, "", "");
	}
	
	@Deprecated
	public static IWebserviceResponse call(ILogNode logger, final String endpointAddress, final String soapOperationName, final InputStream inputStream) throws WebserviceException, IOException 
	{
		// The whole stream is read, so the content length is exact.
		final ByteArrayEntity requestEntity = new ByteArrayEntity(IOUtils.toByteArray(inputStream));
		requestEntity.setContentType("text/xml");
		requestEntity.setContentEncoding("UTF-8");
		return WebserviceCaller.call(logger, endpointAddress, soapOperationName, requestEntity, false, "", "");
	}
	
	/**
	 * Shared HTTP path. On a 200 the client stays open and is handed to the response. On a 500,
	 * any other status, or a runtime failure of the request, its connection manager is shut down.
	 */
	private static IWebserviceResponse call(ILogNode logger, final String endpointAddress, final String soapOperationName, final HttpEntity requestEntity, final boolean useHttpAuthentication,
			final String httpAuthenticationUserName, final String httpAuthenticationPassword) throws WebserviceException, IOException 
	{
		final String trimmedAndValidatedURL = trimAndValidateURL(endpointAddress);
		final DefaultHttpClient httpClient = getDefaultClient(logger);
		// Routes through the JVM default ProxySelector, so the system proxy settings decide
		// whether a proxy is used for this URL.
		final HttpRoutePlanner routePlanner = new ProxySelectorRoutePlanner(
	            httpClient.getConnectionManager().getSchemeRegistry(),
	            ProxySelector.getDefault());
		httpClient.setRoutePlanner(routePlanner);
		final HttpPost httpPost = new HttpPost(trimmedAndValidatedURL);
		httpPost.setEntity(requestEntity);
		httpPost.setHeader("Host", (new URL(trimmedAndValidatedURL)).getHost());
		// The operation name is sent as given as the SOAPAction header, without quoting.
		httpPost.setHeader("SOAPAction", soapOperationName);
		if (useHttpAuthentication) 
		{
			String authenticationString = httpAuthenticationUserName + ":" + httpAuthenticationPassword; 
			// Basic credentials are "user:password" encoded in Base64; for example, "a" and "b"
			// give "YTpi".
			httpPost.setHeader("Authorization", "Basic " + new String(Base64.encodeBase64(authenticationString.getBytes())));
		}
		httpPost.setEntity(requestEntity);
		logger.debug("Requesting '" + soapOperationName + "' at '" + trimmedAndValidatedURL + "'");
		final HttpResponse response;
		// executePostMethod wraps an IOException in a RuntimeException, so this catch also covers
		// network failures.
		try {
			response = executePostMethod(httpPost, httpClient);
		} catch (RuntimeException e) {
			httpClient.getConnectionManager().shutdown();
			throw e;
		}
		logger.debug("Response received from '" + soapOperationName + "' at '" + trimmedAndValidatedURL + "'");
		InputStream is = response.getEntity().getContent();
        // The body stream can be read only once. Logging therefore reads it fully and replaces it
        // with a stream over the logged text.
        if (logger.isDebugEnabled()) 
        {
        	is = logResponseBody(logger, soapOperationName, is);
        }
        final int responseCode = response.getStatusLine().getStatusCode();
        // A 500 is treated as a SOAP fault, and the whole body goes into the exception message.
        // The finally block shuts the client down only after the body has been read into that
        // message.
        if (responseCode == 500) {
			try {
				throw new WebserviceException("Server", "Invalid webservice call, received SOAP fault response:\n" + IOUtils.toString(is));
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
		}
        if (responseCode == 200) 
        {
			// The client is not shut down here, because the returned stream still reads from its
			// connection.
			return new WebserviceResponse(is, httpClient);
		}
        // Any other status, such as 404 or 302, fails without reading the body.
        httpClient.getConnectionManager().shutdown();
		throw new WebserviceException("Server", "Encountered unexpected HTTP response code (" + responseCode + ") after calling webservice at " + trimmedAndValidatedURL);
	}
	
	/**
	 * Dispatch path for requests with an imported definition. The port QName combines the
	 * definition's namespace with the named service's port name.
	 */
	private static IWebserviceResponse call(final ILogNode logger, final Configuration configuration, final ImportedWebserviceDefinition importedWebservice, final String serviceName, 
											final String endpointAddress, final String soapAction, final InputStream messageBody, final boolean useHttpAuthentication,
                                            final String httpAuthenticationUserName, final String httpAuthenticationPassword, final Map<String,Object> customHttpHeaders, 
                                            final boolean sendOnlyBody, final boolean shouldValidate, final int requestTimeOut, final boolean callAsOneWayService) 
		throws WebserviceException 
	{
		final String trimmedAndValidatedURL = trimAndValidateURL(endpointAddress);

	    final ImportedService importedService = importedWebservice.getService(serviceName);
	    final QName portName = new QName(importedWebservice.getNamespaceURI(), importedService.getPortName());
	    
	    // The Dispatch is created and invoked inside the Runner bound to MetroConfig's class
	    // loader, and within that as a privileged action.
	    final SAXSource sourceResult = new Runner<SAXSource>()
	    {
			@Override
	        public SAXSource execute()
	        {
	            return AccessController.doPrivileged(
	            	createDispatch(logger, configuration, portName, sendOnlyBody, trimmedAndValidatedURL, soapAction, useHttpAuthentication, httpAuthenticationUserName, 
	            		           httpAuthenticationPassword, customHttpHeaders, messageBody, importedService, shouldValidate, requestTimeOut, callAsOneWayService));
	        }
	    }.runUsingClassLoaderOf(MetroConfig.class);

	    // For a one-way call no reply is read, so the response wraps a null source.
	    return new WebserviceResponse(sourceResult);
	}

	/**
	 * Only builds the action. No Dispatch is created and nothing is sent until run is called. Both
	 * branches set the same request context and differ only in the mode and in how the bytes
	 * become a message.
	 */
	private static PrivilegedAction<SAXSource> createDispatch(
			final ILogNode logger, final Configuration configuration,
			final QName portName, final boolean sendOnlyBody,
			final String trimmedAndValidatedURL, final String soapAction, final boolean useHttpAuthentication, 
			final String httpAuthenticationUserName, final String httpAuthenticationPassword, final Map<String,Object> customHttpHeaders,
			final InputStream messageBody, final ImportedService importedService, final boolean shouldValidate,
            final int requestTimeOut, final boolean callAsOneWayService)
	{
		return new PrivilegedAction<SAXSource>()
	    {
			@Override
			public SAXSource run() 
			{
				SAXSource sourceResult = null;

				MessageDumpingFeature dumpingFeature = null;
				// Messages are dumped only at trace level and only for request-response calls.
				if (logger.isTraceEnabled() && !callAsOneWayService) 
				{
					dumpingFeature =  new MessageDumpingFeature();
				}
				
	            if (sendOnlyBody)
	            {
		            // In PAYLOAD mode the bytes are only the body's child element, and the runtime
		            // adds the envelope around them.
		            final Dispatch<Source> dispatch = WebserviceCaller.createDispatchObject(importedService.getService(configuration), portName, Source.class, Service.Mode.PAYLOAD, shouldValidate, dumpingFeature);
		            setRequestContextValues(dispatch.getRequestContext(), importedService, trimmedAndValidatedURL, soapAction, useHttpAuthentication, httpAuthenticationUserName, httpAuthenticationPassword, customHttpHeaders, requestTimeOut);
		            final StreamSource streamSource = new StreamSource(messageBody);
		            logger.debug("Requesting '" + soapAction + "' at '" + trimmedAndValidatedURL + "'");
		            try {
		            	if (callAsOneWayService) 
			            {
			            	dispatch.invokeOneWay(streamSource);
			            } 
			            else 
			            {
			            	sourceResult = (SAXSource) dispatch.invoke(streamSource);
			            }
		            } finally {
		            	// The finally block logs even when the call fails. The first dumped
		            	// message is dropped and the second is written at trace level.
		            	if (dumpingFeature != null) 
		        		{
		        			dumpingFeature.nextMessage();
		        			logger.trace(dumpingFeature.nextMessage());
		        		}
		            }
					logger.debug("Response received from '" + soapAction + "' at '" + trimmedAndValidatedURL + "'");
	            } 
	            else 
	            {
		            // In MESSAGE mode the bytes are a complete envelope. They are parsed using the
		            // SOAP version of the imported service, which must match the envelope built
		            // earlier.
		            final Dispatch<com.sun.xml.ws.api.message.Message> dispatch = WebserviceCaller.createDispatchObject(importedService.getService(configuration), portName, com.sun.xml.ws.api.message.Message.class, Service.Mode.MESSAGE, shouldValidate, dumpingFeature);
		            setRequestContextValues(dispatch.getRequestContext(), importedService, trimmedAndValidatedURL, soapAction, useHttpAuthentication, httpAuthenticationUserName, httpAuthenticationPassword, customHttpHeaders, requestTimeOut);
		            com.sun.xml.ws.api.message.Message msg;
					try {
						msg = com.sun.xml.ws.api.message.Messages.create(new StreamSource(messageBody), WebserviceCaller.getSOAPVersion(importedService));
					} catch (WebserviceException e1) {
						// PrivilegedAction.run cannot throw checked exceptions, so the version
						// error is rethrown unchecked.
						throw new DravivoRuntimeException(e1);
					}
		            logger.debug("Requesting '" + soapAction + "' at '" + trimmedAndValidatedURL + "'");
		            try {
		            	if (callAsOneWayService) 
		            	{
		            		dispatch.invokeOneWay(msg);
		            	} 
		            	else 
		            	{
		            		// Only the reply's payload is returned; the reply's SOAP headers are
		            		// not passed on.
		            		sourceResult = (SAXSource) dispatch.invoke(msg).readPayloadAsSource();
		            	}
		            } finally {
		            	if (dumpingFeature != null) 
		        		{
		        			dumpingFeature.nextMessage();
		        			logger.trace(dumpingFeature.nextMessage());
		        		}
		            }
		            logger.debug("Response received from '" + soapAction + "' at '" + trimmedAndValidatedURL + "'");
	            }
	            return sourceResult;
			}
	    };
	}

	/**
	 * The feature array is empty when there is neither tracing nor validation. With validation on,
	 * schema errors are reported through WebserviceValidationErrorHandler.
	 */
	private static <T> Dispatch<T> createDispatchObject(final Service service, final QName portName, 
			final Class<T> type, final Service.Mode mode, final boolean shouldValidate, final MessageDumpingFeature dumpingFeature) 
	{
		List<WebServiceFeature> webserviceFeatures = Lists.newArrayList();
		
		if (dumpingFeature != null) 
		{
			webserviceFeatures.add(dumpingFeature);
		}
		
		if (shouldValidate)
		{
			webserviceFeatures.add(new SchemaValidationFeature(WebserviceValidationErrorHandler.class));
		}
		
		WebServiceFeature[] webServiceFeatures = new WebServiceFeature[webserviceFeatures.size()];
		webserviceFeatures.toArray(webServiceFeatures);
		return service.createDispatch(portName,
									  type, 
									  mode, 
									  webServiceFeatures
									 );
	}

	/**
	 * Fills the Dispatch request context. customHttpHeaders must not be null, because it is
	 * iterated directly.
	 */
	private static void setRequestContextValues(final Map<String, Object> context, final ImportedService importedService,
	                                            final String trimmedAndValidatedURL, final String soapAction, final boolean useHttpAuthentication, 
	                                            final String httpAuthenticationUserName, final String httpAuthenticationPassword, final Map<String, Object> customHttpHeaders,
	                                            final int requestTimeOut)
	{
		context.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, trimmedAndValidatedURL);
		// SOAPAction use must be switched on, or the SOAPACTION_URI value would not be sent.
		context.put(BindingProvider.SOAPACTION_USE_PROPERTY, true);
		context.put(BindingProvider.SOAPACTION_URI_PROPERTY, soapAction);
		// The timeout is given in seconds; for example, 30 becomes 30000 milliseconds. Zero or a
		// negative value leaves the runtime default.
		if (requestTimeOut > 0)
		{
			context.put("com.sun.xml.ws.request.timeout", requestTimeOut * 1000);
		}
		if (importedService.getCustomSSLSocketFactory() != null)
	    {
			context.put("com.sun.xml.ws.transport.https.client.SSLSocketFactory", importedService.getCustomSSLSocketFactory());
	    }
		if (useHttpAuthentication)
        {
			context.put(BindingProvider.USERNAME_PROPERTY, httpAuthenticationUserName);
			context.put(BindingProvider.PASSWORD_PROPERTY, httpAuthenticationPassword);
        }
        // Each custom header gets exactly one value, made with String.valueOf. For example,
        // Integer 5 becomes "5", and a null value becomes the text "null".
        Map<String, List<String>> headers = Maps.newHashMap();
        for (Entry<String, Object> entry:customHttpHeaders.entrySet())
        {
        	headers.put(entry.getKey(), Collections.singletonList(String.valueOf(entry.getValue())));
        }
		context.put(MessageContext.HTTP_REQUEST_HEADERS, headers);
	}

	/**
	 * Each call gets a new client. Proxy credentials are added only when both http.proxyUser and
	 * http.proxyPassword are set. In that case http.proxyPort must hold an integer, or
	 * Integer.parseInt throws.
	 */
	private static DefaultHttpClient getDefaultClient(final ILogNode logger) 
	{
		final DefaultHttpClient defaultHttpClient =  new DefaultHttpClient();
		final String proxyUser = System.getProperty("http.proxyUser");
		final String proxyPass = System.getProperty("http.proxyPassword");
		if (proxyUser != null && proxyPass != null) 
		{
			final String proxyHost = System.getProperty("http.proxyHost");
			final String proxyPort = System.getProperty("http.proxyPort");
       	
			logger.debug("Using proxy credentials '" + proxyUser + "' for proxy '" + proxyHost + ":" + proxyPort + "'");
			final Credentials credentials = new UsernamePasswordCredentials(proxyUser, proxyPass);
			final CredentialsProvider credentialProvider = defaultHttpClient.getCredentialsProvider();
			// The credentials apply only to this proxy host and port scope.
			AuthScope authScope = new AuthScope(proxyHost, Integer.parseInt(proxyPort));
			credentialProvider.setCredentials(authScope, credentials);
		}
		return defaultHttpClient;
	}

	/**
	 * Runs the request in a privileged block so the network permission check depends on this code
	 * rather than on the caller; an IOException comes back wrapped in DravivoRuntimeException.
	 */
	private static HttpResponse executePostMethod(final HttpPost httpPost, final DefaultHttpClient httpClient) 
	{
		try {
			return AccessController.doPrivileged(new PrivilegedExceptionAction<HttpResponse>() 
			{
				@Override
				public HttpResponse run() throws IOException {
					return httpClient.execute(httpPost);
				}});
		} catch (PrivilegedActionException e) {
			throw new DravivoRuntimeException(e);
		}
	}

	/**
	 * Builds a complete envelope and returns it as serialized bytes. The header is rendered before
	 * the body, and both use the request's null-value option.
	 */
	private static byte [] buildSOAPRequestMessage(final ILogNode logger, final RequestInfo requestInfo)
		throws XMLStreamException, OMException, WebserviceException 
	{
 		final SOAPFactory soapFactory = getSOAPFactory(requestInfo); 
		final SOAPEnvelope envelope = AccessController.doPrivileged(getSOAPEnvelope(soapFactory));
		// The QName's local part is used as the namespace prefix declared on the envelope.
		envelope.declareNamespace(WebserviceConstants.xmlSchema.getLocalPart(), WebserviceConstants.xmlSchema.getNamespaceURI());
		envelope.declareNamespace(WebserviceConstants.xmlSchemaInstance.getLocalPart(), WebserviceConstants.xmlSchemaInstance.getNamespaceURI());
		requestInfo.headerPart().render(soapFactory, envelope.getHeader(), requestInfo.nullValueOption());
		requestInfo.bodyPart().render(soapFactory, envelope.getBody(), requestInfo.nullValueOption());
		if (logger.isTraceEnabled()) {
			logger.trace("Created soap envelope:" + SystemUtils.LINE_SEPARATOR + envelope);
		}
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		envelope.serialize(stream);
		return stream.toByteArray();
	}
	
	/**
	 * Maps the SOAP version to the matching Axiom factory, and runs under the class loader of
	 * SOAPVersion. getSOAPVersion returns only SOAP_11 or SOAP_12, or throws, before this point.
	 */
	private static SOAPFactory getSOAPFactory(final RequestInfo requestInfo) 
	{
		return new Runner<SOAPFactory>()
	    {
			@Override
	        protected SOAPFactory execute()
	                throws Exception
	        {
				final SOAPVersion soapVersion = getSOAPVersion(requestInfo);
				if (soapVersion == SOAPVersion.SOAP_11) 
				{
					return OMAbstractFactory.getSOAP11Factory();
				} else if (soapVersion == SOAPVersion.SOAP_12) {
					return OMAbstractFactory.getSOAP12Factory();
				} 
				throw new WebserviceException("Server", "Undefined soap version: " + soapVersion);
	        }
	    }.runUsingClassLoaderOf(SOAPVersion.class);
	}

	/**
	 * The factory's default envelope already contains an empty header and body for the renderers
	 * to fill.
	 */
	private static PrivilegedAction<SOAPEnvelope> getSOAPEnvelope(final SOAPFactory soapFactory) 
	{
		return new PrivilegedAction<SOAPEnvelope>()
		{
			@Override
			public SOAPEnvelope run() 
			{
				return soapFactory.getDefaultEnvelope();
			}
		};
	}

	/**
	 * The element named Body, with no namespace, only serves as a parent while rendering and is
	 * never sent. Only its first child element is serialized, so the body part must render at
	 * least one element, and any later elements are dropped.
	 */
	private static byte [] buildSOAPRequestBody(final ILogNode logger, final RequestInfo requestInfo)
			throws XMLStreamException, OMException, WebserviceException {
		final SOAPFactory soapFactory = getSOAPFactory(requestInfo);
		OMElement dummyEnvelope = soapFactory.createOMElement(new QName("Body"));
		requestInfo.bodyPart().render(soapFactory, dummyEnvelope, requestInfo.nullValueOption());
		if (logger.isTraceEnabled()) {
			logger.trace("Created soap body:" + SystemUtils.LINE_SEPARATOR + dummyEnvelope);
		}
		OMElement messageBody = dummyEnvelope.getFirstElement();
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		messageBody.serialize(stream);
		return stream.toByteArray();
	}
	
	private static String trimAndValidateURL(String url) throws WebserviceException 
	{
		final String trimmedAndValidatedURL = url == null ? null : url.trim();
		try {
			new URI(trimmedAndValidatedURL);
		} catch (URISyntaxException e) {
			throw new WebserviceException("Client", "URL '" + url + "' is not a valid URL", e);
		}
		return trimmedAndValidatedURL;
	}
	
	/**
	 * Reads the whole body into memory, using IOUtils' platform default charset both when reading
	 * and when rebuilding the stream.
	 */
	private static InputStream logResponseBody(final ILogNode logger, final String soapOperationName,
			final InputStream content) throws IOException {
		final String contentAsString = IOUtils.toString(content);
		logger.debug("Response content for '" + soapOperationName + "': \n" + contentAsString);
		return IOUtils.toInputStream(contentAsString);
	}
	
	/**
	 * The version comes from the named imported service only when both the service name and the
	 * definition are set. Otherwise it is SOAP 1.1, as on the plain HTTP path.
	 */
	private static SOAPVersion getSOAPVersion(final RequestInfo requestInfo)
			throws WebserviceException 
	{
		SOAPVersion soapVersion;
		if (requestInfo.serviceName() != null && requestInfo.importedWebserviceDefinition() != null) {
			ImportedService service = requestInfo.importedWebserviceDefinition().getService(requestInfo.serviceName());
			soapVersion = getSOAPVersion(service);
		} else {
			soapVersion = SOAPVersion.SOAP_11;
		}
		return soapVersion;
	}

	/**
	 * Maps the model's version enum to the runtime's. Any other value, including null, becomes a
	 * WebserviceException.
	 */
	private static SOAPVersion getSOAPVersion(final ImportedService service)
			throws WebserviceException {
		SOAPVersion soapVersion;
		if (service.getSoapVersion() == ModelSoapVersion.SOAP11) 
		{
			soapVersion = SOAPVersion.SOAP_11;
		} 
		else if (service.getSoapVersion() == ModelSoapVersion.SOAP12) 
		{
			soapVersion = SOAPVersion.SOAP_12;
		} 
		else 
		{
			throw new WebserviceException("Server", "Undefined soap version: " + service.getSoapVersion());
		}
		return soapVersion;
	}
}

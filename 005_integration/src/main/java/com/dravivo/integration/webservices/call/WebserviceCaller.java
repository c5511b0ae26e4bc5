/*
 * Sends SOAP requests and wraps the replies as IWebserviceResponse objects, by one of two routes.
 * When the request carries an imported webservice definition, the request is built with Axiom,
 * serialized to a byte stream and sent through a JAX-WS Dispatch, either as a bare payload or as a
 * full envelope. That Dispatch is configured with endpoint, SOAPAction, timeout, SSL, credentials
 * and headers, and is invoked under doPrivileged with the class loader of MetroConfig. Otherwise,
 * and for the deprecated string and stream overloads, the bytes are posted directly with an Apache
 * HttpClient, and the status code decides between a response and an exception.
 */
package com.dravivo.integration.webservices.call;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.core.conf.Configuration;
import com.dravivo.integration.WebserviceException;
import com.dravivo.integration.model.webservices.ModelSoapVersion;
import com.dravivo.integration.util.IteratorUtil;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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
import javax.xml.ws.soap.MTOMFeature;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMException;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPHeader;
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

public class WebserviceCaller
{
	/**
	 * Entry point for calls described by a RequestInfo; it builds the request body and chooses the
	 * Dispatch route or the plain HTTP POST route depending on whether an imported webservice
	 * definition is present.
	 */
	public static IWebserviceResponse call(final ILogNode node, Configuration configuration, String action, String operationName, RequestInfo requestInfo) throws WebserviceException, IOException 
	{
		node.debug("Building request for '" + operationName + "' call to '" + action + "'");
		
		// With a definition, the result of the header check below decides the Dispatch mode: a
		// full envelope in MESSAGE mode, or only the body payload in PAYLOAD mode.
		if (requestInfo.importedWebserviceDefinition() != null) {
			boolean sendOnlyBody = true;
			InputStream is = null;
			try {
				MessageRequestPart headerPart = requestInfo.headerPart();
				// A header counts as present only if its part type has content: a non-empty
				// element name for simple and advanced parts, non-empty text for custom parts, or
				// any mapping part. Other header parts, and empty ones, lead to a body-only
				// request.
				if (headerPart instanceof SimpleMessageRequestPart && !StringUtils.isEmpty(((SimpleMessageRequestPart)headerPart).elementName()) ||
					headerPart instanceof AdvancedMessagePart && !StringUtils.isEmpty(((AdvancedMessagePart)headerPart).elementName()) ||
					headerPart instanceof CustomMessageRequestPart && !StringUtils.isEmpty(((CustomMessageRequestPart)headerPart).text()) ||
					headerPart instanceof MappingRequestPart) {
					is = getBAISForSOAPBodyType(buildSOAPRequestMessage(node, requestInfo));
					sendOnlyBody = false;
				} else {
					is = getBAISForSOAPBodyType(buildSOAPRequestBody(node, requestInfo));
				}
			} catch (XMLStreamException ex) {
				// Axiom serialization errors are reported as server-side WebserviceExceptions that
				// name the operation.
				throw new WebserviceException("Server", "Error while building SOAP message for operation '" + operationName + "'", ex);
			}
			return call(node, configuration, requestInfo.importedWebserviceDefinition(), requestInfo.serviceName(), action, operationName, is, requestInfo.useHttpAuthentication(), requestInfo.httpAuthenticationUserName(), requestInfo.httpAuthenticationPassword(), requestInfo.customHttpHeaders(), sendOnlyBody, requestInfo.shouldValidate(), requestInfo.requestTimeout(), requestInfo.callAsOneWayService());
		} else {
			try {
				 // Without an imported definition, the full envelope is always built and posted as
				 // raw bytes, so header and body are both sent.
				 OMElement message = buildSOAPRequestMessage(node, requestInfo);
					
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				
				message.serialize(baos);
			
				// set up for POST
				ByteArrayEntity request = new ByteArrayEntity(baos.toByteArray());
				// The content type is fixed as text/xml with UTF-8 encoding, whichever SOAP
				// version the envelope uses.
				request.setContentType("text/xml");
				request.setContentEncoding("UTF-8");
				
				return call(node, action, operationName, request, requestInfo.useHttpAuthentication(), requestInfo.httpAuthenticationUserName(), requestInfo.httpAuthenticationPassword());
			} catch (XMLStreamException e) {
				throw new WebserviceException("Server","Error while building SOAP message for operation '" + operationName + "'",e);
			}
		}
	}
	
	/*
	 * call method for custom call action (with string)
	 */
	@Deprecated
 	public static IWebserviceResponse call(ILogNode node, String action, String operationName, String message, boolean useHttpAuthentication, String httpAuthenticationUserName, String httpAuthenticationPassword) throws WebserviceException, IOException
	{
		// The full custom message is logged only at trace level, because it can be large.
		if (node.isTraceEnabled())
			node.trace("Calling webservice " + action + ":" + operationName + " with custom request: " + message);
		
		// The string becomes a text/xml UTF-8 entity and then takes the same HTTP POST path as the
		// other overloads.
		return call(node, action, operationName, getStringRequestEntity(message), useHttpAuthentication, httpAuthenticationUserName, httpAuthenticationPassword);
	}

	@Deprecated
	public static IWebserviceResponse call(ILogNode node, String action, String operationName, String message) throws WebserviceException, IOException 
	{
 		// Calls without HTTP authentication; the empty username and password are never used,
 		// because the flag is false.
 		return call(node, action, operationName, message, false, "", "");
	}
	
	/*
	 * call method for custom call action (with dravivo message InputStream)
	 */
	@Deprecated
	public static IWebserviceResponse call(ILogNode node, String action, String operationName, InputStream request) throws WebserviceException, IOException 
	{
		// The whole stream is read, so the content length is exact.
		ByteArrayEntity request2 = new ByteArrayEntity(IOUtils.toByteArray(request));
		request2.setContentType("text/xml");
		request2.setContentEncoding("UTF-8");
		return call(node, action, operationName, request2, false , "", "");
	}

	/**
	 * Sends an already built entity as an HTTP POST and turns the status code into either a
	 * response or an exception. The client is created for each call, so every failure branch shuts
	 * down its connection manager.
	 */
	private static IWebserviceResponse call(final ILogNode node, String action, String operationName, HttpEntity request, boolean useHttpAuthentication, String username, String password) throws WebserviceException, IOException
	{
		// The action is trimmed and checked for URI syntax before it is used as the POST target
		// and as a URL.
		action = trimAndValidateURL(action);
		
		//actual http call
 		final DefaultHttpClient client = getDefaultClient(node);
		// Routes through the JVM default ProxySelector, so proxies set by system properties or a
		// selector are honoured.
		client.setRoutePlanner(new ProxySelectorRoutePlanner(client.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
 		final HttpPost method = new HttpPost(action);
 		method.setEntity(request);
 		method.setHeader("Host", new URL(action).getHost());
 		// The operation name is sent unchanged as the SOAPAction header.
 		method.setHeader("SOAPAction", operationName);		
 		
 		// handle HTTP authentication
 		if (useHttpAuthentication)
 		{
 			String authString = username + ":" + password;
 			// Basic auth encodes "username:password" as Base64; for example, "u:p" becomes "dTpw".
 			method.setHeader("Authorization", "Basic " + new String(Base64.encodeBase64(authString.getBytes())));
 		}
 		
 		method.setEntity(request);
 		
 		node.debug("Requesting '" + operationName + "' at '" + action + "'");
 		HttpResponse result;
 		try {
 			// executePostMethod wraps checked I/O failures in a DravivoRuntimeException, so this
 			// catch also covers network errors and shuts down the client before rethrowing.
 			result = executePostMethod(method, client);
 		} catch (RuntimeException e) {
 			client.getConnectionManager().shutdown();
 			throw e;
 		}
 		
 		node.debug("Response received from '" + operationName + "' at '" + action + "'");
 		
 		// On a normal return the content stream stays open; it is read later through the
 		// WebserviceResponse.
 		InputStream responseStream = result.getEntity().getContent();
 		
 		if (node.isDebugEnabled())
 		{
 			// The body is read fully for logging and replaced by a new stream over the same text,
 			// so the caller can still read it.
 			responseStream = logResponseBody(node, operationName, responseStream);
 		}
 		
 		int statusCode = result.getStatusLine().getStatusCode();
 		// A 500 status is treated as a SOAP fault and its body is included in the message. The
 		// body is read before the connection manager is shut down, as for other non-200 codes.
 		if (statusCode == 500) 
 		{
 			// The fault body is read while the connection is still open; after shutdown it could
 			// no longer be read.
 			String faultBody = IOUtils.toString(responseStream);
 			client.getConnectionManager().shutdown();
 			throw new WebserviceException("Server","Invalid webservice call, received SOAP fault response:\n" + faultBody);
 		}
 		else if (statusCode != 200)
 		{
 			client.getConnectionManager().shutdown();
 			// Any status other than 200 or 500, including other 2xx codes, is treated as a
 			// failure.
 			throw new WebserviceException("Server","Encountered unexpected HTTP response code (" + statusCode + ") after calling webservice at "+ action);
 		}
 		
 		// On success the client is passed on with the stream, and its connection manager is not
 		// shut down in this method.
 		return new WebserviceResponse(responseStream, client);
	}
	
	/*
	 * call method for mapped imported webservice
	 */
	private static IWebserviceResponse call(final ILogNode node, Configuration configuration, ImportedWebserviceDefinition importedWebserviceDefinition, String serviceName, String endPoint, String operationName, final InputStream is, final boolean useHttpAuthentication, final String username, final String password, final Map<String, Object> customHttpHeaders, final boolean sendOnlyBody, final boolean shouldValidate, final int requestTimeOut, final boolean callAsOneWayService) throws WebserviceException 
	{	
		// The same trimming and syntax check as the HTTP path; the result becomes the Dispatch
		// endpoint address.
		final String action = trimAndValidateURL(endPoint);

		// The port QName combines the definition's namespace with the local port name of the
		// chosen service.
		final ImportedService importedService = importedWebserviceDefinition.getService(serviceName);
		final QName portName = new QName(importedWebserviceDefinition.getNamespaceURI(), 
				importedService.getPortName());

		SAXSource response = new Runner<SAXSource>() {

			@Override
			public SAXSource execute() {
				// The dispatch is built and invoked within a privileged action, run by a Runner
				// tied to the class loader of MetroConfig, so that the JAX-WS runtime classes
				// resolve through that loader.
				return AccessController.doPrivileged(createDispatch(node, configuration, portName, sendOnlyBody, action, operationName, useHttpAuthentication, username, password, customHttpHeaders, is, importedService, shouldValidate, requestTimeOut, callAsOneWayService));
			}
			
		}.runUsingClassLoaderOf(MetroConfig.class);

		
		// For one-way calls the response passed in here is null.
		return new WebserviceResponse(response);
	}

	private static StringEntity getStringRequestEntity(
			final String soapRequestMessage) {
		try {
			// The entity is built inside doPrivileged. Any failure while creating it surfaces as
			// DravivoRuntimeException.
			return AccessController.doPrivileged(new PrivilegedExceptionAction<StringEntity>() {

				@Override
				public StringEntity run() throws Exception {
					// The charset is set explicitly to UTF-8 and not left to the StringEntity
					// default.
					return new StringEntity(soapRequestMessage, ContentType.create("text/xml", "UTF-8"));
				}
			});
		} catch (PrivilegedActionException e) {
			// The checked exception from the privileged action is rethrown unchecked, so callers
			// get no IOException from this step.
			throw new DravivoRuntimeException(e);
		}
	}

	private static PrivilegedAction<SAXSource> createDispatch(
			final ILogNode node, Configuration configuration,
			final QName portName, final boolean sendOnlyBody,
			final String action, final String operationName,
			final boolean useHttpAuthentication, final String username,
			final String password, final Map<String, Object> customHttpHeaders,
			final InputStream is, final ImportedService importedService,
			final boolean shouldValidate, final int requestTimeOut, final boolean callAsOneWayService) {
		return new PrivilegedAction<SAXSource>() {

			@Override
			public SAXSource run() {
				SAXSource response;
				MessageDumpingFeature mdf = null;
				// MTOM is on only when getBAISForSOAPBodyType found an XOP include and returned
				// its MTOM stream subclass.
				boolean mtomEnabled = (is instanceof MtomByteArrayInputStream);
				// Message dumping is used only at trace level and only for calls that await a
				// reply, since a one-way call yields no response to dump.
				if (node.isTraceEnabled() && !callAsOneWayService) {
					mdf = new MessageDumpingFeature();
				}

				
				if (sendOnlyBody) {
					// PAYLOAD mode: the stream holds only the body content, and JAX-WS wraps it in
					// an envelope.
					Dispatch<Source> dispatch = createDispatchObject(importedService.getService(configuration), portName, Source.class, Service.Mode.PAYLOAD, shouldValidate, mtomEnabled, mdf);
					
					setRequestContextValues(dispatch.getRequestContext(), importedService, action, operationName, useHttpAuthentication, username, password, customHttpHeaders, requestTimeOut);
					
					// The request stream is read once here, so a second invocation with the same
					// stream would send no data.
					StreamSource request = new StreamSource(is);
					
					node.debug("Requesting '" + operationName + "' at '" + action + "'");
					try {
						// One-way invocation returns nothing and does not wait for a reply
						// message.
						if (callAsOneWayService) {
							response = null;
							dispatch.invokeOneWay(request);
						} else {
							response = (SAXSource) dispatch.invoke(request);
						}
					}finally {
						// The first nextMessage call skips one dumped message and the second is
						// traced; this runs in finally so the trace is written even if the call
						// fails.
						if (mdf != null) {
							mdf.nextMessage();
							node.trace(mdf.nextMessage());
						}
					}
					node.debug("Response received from '" + operationName + "' at '" + action + "'");
				} else {
	                // MESSAGE mode: the stream already holds a complete SOAP envelope, so no
	                // wrapping is done.
	                Dispatch<Message> dispatch = createDispatchObject(importedService.getService(configuration), portName, Message.class, Service.Mode.MESSAGE, shouldValidate, mtomEnabled, mdf);
					
					setRequestContextValues(dispatch.getRequestContext(), importedService, action, operationName, useHttpAuthentication, username, password, customHttpHeaders, requestTimeOut);
					
					Message request;
					try {
						// The envelope is parsed with the SOAP version of the imported service; a
						// mismatch with the version used to build it would send a wrongly typed
						// message.
						request = Messages.create(new StreamSource(is), getSOAPVersion(importedService));
					} catch (WebserviceException e) {
						// PrivilegedAction.run cannot throw checked exceptions, so an undefined
						// SOAP version is wrapped in a runtime exception.
						throw new DravivoRuntimeException(e);
					}

					node.debug("Requesting '" + operationName + "' at '" + action + "'");
					try {
						if (callAsOneWayService) {
							response = null;
							dispatch.invokeOneWay(request);
						} else {
							Message responseMessage = dispatch.invoke(request);
							
							// Only the payload of the reply is kept, so envelope headers in the
							// response are not passed to the caller.
							response = (SAXSource) responseMessage.readPayloadAsSource();
						}
					} finally {
						if (mdf != null) {
							mdf.nextMessage();
							node.trace(mdf.nextMessage());
						}
					}
					node.debug("Response received from '" + operationName + "' at '" + action + "'");
				}
				return response;
			}
		};
	}

	private static <T> Dispatch<T> createDispatchObject(Service service,
			QName portName, Class<T> type, Service.Mode mode, boolean shouldValidate, boolean isMtomEnabled, MessageDumpingFeature mdf) {
		List<WebServiceFeature> features = Lists.newArrayList();
		// A null dumping feature is simply not added.
		if (mdf != null) {
			features.add(mdf);
		}
		
		/*
		 * Schema validation is skipped for MTOM enabled messages
		 */
		if (shouldValidate && !isMtomEnabled) {
			// Schema validation is added only when asked for and MTOM is off; validation errors
			// are handled by WebserviceValidationErrorHandler.
			features.add(new SchemaValidationFeature(WebserviceValidationErrorHandler.class));
		}
		
		// MTOMFeature is always added, enabled or disabled explicitly, so the binding never falls
		// back to its own MTOM default.
		features.add(new MTOMFeature(isMtomEnabled));
		
		// The list is copied into an array because createDispatch takes varargs features.
		WebServiceFeature[] arr = new WebServiceFeature[features.size()];
		features.toArray(arr);
		
		Dispatch<T> dispatch = service.createDispatch(portName, type, mode, arr);
		
		return dispatch;
	}
	
	private static void setRequestContextValues(
			Map<String, Object> requestContext, ImportedService importedService, String action, String operationName, boolean useHttpAuthentication, String username, String password, Map<String, Object> customHttpHeaders, int requestTimeOut) {
		
		requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY,
				     action);
		
		// SOAPAction use is switched on, so the operation name below is sent as the SOAPAction
		// header.
		requestContext.put(BindingProvider.SOAPACTION_USE_PROPERTY, true);
		requestContext.put(BindingProvider.SOAPACTION_URI_PROPERTY,
				     operationName);
		
		// set the timeout
        if (requestTimeOut > 0) {
	        // The timeout arrives in seconds and the property expects milliseconds; for example,
	        // 30 becomes 30000. A value of zero or less leaves the runtime default in place.
	        requestContext.put(com.sun.xml.ws.developer.JAXWSProperties.REQUEST_TIMEOUT, requestTimeOut * 1000);
        }
        
		if (importedService.getCustomSSLSocketFactory() != null) {
			// A service-specific SSL socket factory is passed through this JAX-WS RI property key
			// and used for HTTPS connections.
			requestContext.put(
					"com.sun.xml.ws.transport.https.client.SSLSocketFactory",
					importedService.getCustomSSLSocketFactory());
		}
		
		// handle HTTP authentication
		if (useHttpAuthentication) {
			// Credentials are set only when authentication is requested; otherwise they are not
			// placed on the context.
			requestContext.put(BindingProvider.USERNAME_PROPERTY,
					username);
			requestContext.put(BindingProvider.PASSWORD_PROPERTY,
					password);
		}
		
		 // handle HTTP headers, always set, also when no headers are set
	    Map<String, List<String>> headers = Maps.newHashMap();
	    // customHttpHeaders must not be null. Each value becomes a single string through
	    // String.valueOf, so a null value is sent as "null", and an empty map still installs an
	    // empty header map.
	    for (Map.Entry<String, Object> entry : customHttpHeaders.entrySet()) {
	    	headers.put(entry.getKey(), Collections.singletonList(String.valueOf(entry.getValue())));
	    }
	    requestContext.put(MessageContext.HTTP_REQUEST_HEADERS, headers);
	}

	private static DefaultHttpClient getDefaultClient(ILogNode node)
	{
		// Read the proxy credentials from system properties and set them on
		// the HTTP client (if both username and password are supplied).
		DefaultHttpClient client = new DefaultHttpClient();
		String proxyUserName = System.getProperty("http.proxyUser");
		String proxyPassword = System.getProperty("http.proxyPassword");
		
		// Proxy credentials are registered only when both user and password properties are set; a
		// user without a password is ignored.
		if (proxyUserName != null && proxyPassword != null) {
			String proxyHost = System.getProperty("http.proxyHost");
			String proxyPort = System.getProperty("http.proxyPort");
			node.debug("Using proxy credentials '" + proxyUserName + "' for proxy '" + proxyHost + ":" + proxyPort + "'");
			// The scope is limited to the configured proxy host and port; if http.proxyPort is
			// unset or not numeric, parseInt throws NumberFormatException.
			AuthScope authScope = new AuthScope(proxyHost, Integer.parseInt(proxyPort));
			UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(proxyUserName, proxyPassword);
			client.getCredentialsProvider().setCredentials(authScope, credentials);
		}
		return client;
	}

	private static HttpResponse executePostMethod(final HttpPost method, final DefaultHttpClient client) 
	{
		try {
			// The HTTP execution runs as a privileged action, so its network access is checked
			// against this code's permissions.
			return AccessController.doPrivileged(new PrivilegedExceptionAction<HttpResponse> ()
			{
				@Override
				public HttpResponse run() throws IOException
				{
					return client.execute(method);
				}
			});
		} catch (PrivilegedActionException e) {
			throw new DravivoRuntimeException(e);
		}
	}

	private static ByteArrayInputStream getBAISForSOAPBodyType(OMElement soapBody) throws XMLStreamException {
		/*
		 * First serialize the entire body:
		 */
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		// The whole element is serialized before the MTOM scan, so both branches return the same
		// bytes.
		soapBody.serialize(baos);
		
		/*
		 * Now check if this is a MTOM enabled request
		 */
		Iterator<OMElement> descendants = IteratorUtil.ofType(OMElement.class, soapBody.getDescendants(false));
		boolean isMtomEnabledRequest = false;
		while (descendants.hasNext()) {
			OMElement child = descendants.next();
			
			// An element counts as an MTOM reference when its local name is "include" and its
			// namespace is the XOP include namespace, both compared case-insensitively.
			if ("include".equalsIgnoreCase(child.getLocalName()) && "http://www.w3.org/2004/08/xop/include".equalsIgnoreCase(child.getNamespace().getNamespaceURI())) {
				isMtomEnabledRequest = true;
				break;
			}
		}
		
		// The stream subclass alone carries the MTOM flag on to createDispatch, which checks it
		// with instanceof.
		if (isMtomEnabledRequest) {
			/*
			 * Dealing with MTOM enabled request, use MTOM input stream
			 */
			return new MtomByteArrayInputStream(baos.toByteArray());
		} else {
			return new ByteArrayInputStream(baos.toByteArray());
		}

	}

	private static SOAPFactory getSOAPFactory(final RequestInfo requestInfo) {
		// The SOAP version is resolved and the factory chosen under the class loader of
		// SOAPVersion; versions other than 1.1 and 1.2 raise a WebserviceException.
		return new Runner<SOAPFactory> () {

			@Override
			protected SOAPFactory execute() throws Exception {
				SOAPVersion soapVersion = getSOAPVersion(requestInfo);
				
				if (soapVersion == SOAPVersion.SOAP_11) {
					return OMAbstractFactory.getSOAP11Factory();
				} else if (soapVersion == SOAPVersion.SOAP_12){
					return OMAbstractFactory.getSOAP12Factory();
				} else {
					throw new WebserviceException("Server", "Undefined soap version: " + soapVersion);
				}
			}
		}.runUsingClassLoaderOf(SOAPVersion.class);
	}
	
	private static PrivilegedAction<SOAPEnvelope> getSOAPEnvelope(final SOAPFactory soapFactory) {
		return new PrivilegedAction<SOAPEnvelope>() {

			@Override
			public SOAPEnvelope run() {
				// The default envelope already contains an empty header and body, which
				// buildSOAPRequestMessage fills in.
				return soapFactory.getDefaultEnvelope();
			}
		};
	}
	
	private static  OMElement buildSOAPRequestMessage(ILogNode node, RequestInfo requestInfo) throws OMException, WebserviceException {

		SOAPFactory soapFactory = getSOAPFactory(requestInfo);

		// create soap envelope with default header and body
		SOAPEnvelope soapEnvelope = AccessController.doPrivileged(getSOAPEnvelope(soapFactory));

		// Declares the XML Schema and schema-instance namespaces on the envelope, using the
		// constants' local parts as prefixes, so rendered parts can use these prefixes, such as in
		// xsi:type attributes.
		soapEnvelope.declareNamespace(WebserviceConstants.xmlSchema.getLocalPart(), WebserviceConstants.xmlSchema.getNamespaceURI());
		soapEnvelope.declareNamespace(WebserviceConstants.xmlSchemaInstance.getLocalPart(), WebserviceConstants.xmlSchemaInstance.getNamespaceURI());

		// put headerPart in envelope
		SOAPHeader header = soapEnvelope.getHeader();
		// The header part is always rendered here, even when it is empty; in that case an empty
		// header element stays in the envelope.
		requestInfo.headerPart().render(soapFactory, header, requestInfo.nullValueOption());
		
		// put bodyPart in envelope
		SOAPBody body = soapEnvelope.getBody();
		// The request's null-value option is passed to both renders, so header and body treat null
		// values the same way.
		requestInfo.bodyPart().render(soapFactory, body, requestInfo.nullValueOption());
		
		if (node.isTraceEnabled()) {
			node.trace("Created soap envelope:" + SystemUtils.LINE_SEPARATOR + soapEnvelope);
		}
		return soapEnvelope;
	}

	private static OMElement buildSOAPRequestBody(ILogNode node, RequestInfo requestInfo) throws OMException, WebserviceException {

		// Body Only
		SOAPFactory soapFactory = getSOAPFactory(requestInfo);
		// A temporary unqualified Body element serves only as a render target and is not sent.
		OMElement soapBody = soapFactory.createOMElement(new QName("Body"));
		requestInfo.bodyPart().render(soapFactory, soapBody, requestInfo.nullValueOption());

		if (node.isTraceEnabled()) {
			node.trace("Created soap body:" + SystemUtils.LINE_SEPARATOR + soapBody);
		}
		// Only the first child element is returned, so a body part that renders several top-level
		// elements sends just the first.
		return soapBody.getFirstElement();
	}

	private static String trimAndValidateURL(String action) throws WebserviceException
	{
		String result = action == null ? null : action.trim();
		try
		{
			new URI(result);
		}
		catch (URISyntaxException e)
		{
			// The message shows the value as passed in, before trimming.
			throw new WebserviceException("Client","URL '" + action + "' is not a valid URL", e);
		}
		return result;
	}
	
	private static InputStream logResponseBody(final ILogNode node, String operationName,
			InputStream responseStream) throws IOException {
		
		// The response stream can be read only once, so it is buffered as a string, logged and
		// turned back into a stream.
		String responseBody = IOUtils.toString(responseStream);
		node.debug("Response content for '" + operationName + "': \n" + responseBody);
		responseStream = IOUtils.toInputStream(responseBody);
		return responseStream;
	}

	private static SOAPVersion getSOAPVersion(RequestInfo requestInfo) throws WebserviceException {
		SOAPVersion version;
		// Without both a service name and an imported definition, the version defaults to SOAP
		// 1.1, as on the plain HTTP path.
		if (requestInfo.serviceName() == null || requestInfo.importedWebserviceDefinition() == null) {
			version = SOAPVersion.SOAP_11;
		} else {
			version = getSOAPVersion(requestInfo.importedWebserviceDefinition().getService(requestInfo.serviceName()));
		}
		return version;
	}

	private static SOAPVersion getSOAPVersion(ImportedService importedService) throws WebserviceException {
		SOAPVersion version;
		// The model's SOAP version enum is mapped to the JAX-WS RI one; any other value, null
		// included, raises a server-side WebserviceException.
		if (importedService.getSoapVersion() == ModelSoapVersion.SOAP11) {
			version = SOAPVersion.SOAP_11;
		} else if (importedService.getSoapVersion() == ModelSoapVersion.SOAP12) { 
			version = SOAPVersion.SOAP_12;
		} else {
			throw new WebserviceException("Server", "Undefined soap version: " + importedService.getSoapVersion());
		}
		return version;
	}
}

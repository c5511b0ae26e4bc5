/*
 * Builds SOAP requests from RequestInfo, sends them, and wraps each reply as an
 * IWebserviceResponse. Header and body parts are rendered into an Axiom tree. With an imported
 * WSDL definition, that tree is serialized to a byte stream and sent through a JAX-WS Dispatch:
 * PAYLOAD mode when no header is needed, MESSAGE mode otherwise. The reply comes back as a
 * SAXSource. Without a definition, and in the deprecated overloads, the XML is POSTed with Apache
 * HttpClient, and the reply stream plus the client are handed to WebserviceResponse, whose close
 * releases them. Network calls run inside AccessController.doPrivileged.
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
import java.nio.charset.StandardCharsets;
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
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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
	 * Entry point for RequestInfo-driven calls. The path depends only on whether an imported
	 * definition is present. IOException can come from serializing the request or, on the HTTP
	 * path, from reading the reply.
	 */
	public static IWebserviceResponse call(final ILogNode logger, final Configuration configuration, String location,
			String soapAction, RequestInfo requestInfo) throws WebserviceException, IOException
	{
		logger.debug("Building request for '" + soapAction + "' call to '" + location + "'");

		// With an imported definition the call goes through JAX-WS; the body stream and the
		// sendOnlyBody flag are decided together here and passed on unchanged.
		if (requestInfo.importedWebserviceDefinition() != null) {
			final InputStream messageBody;
			final boolean sendOnlyBody;

			try {
				MessageRequestPart headerPart = requestInfo.headerPart();

				// A header is sent when the header part has content: a Simple or Advanced part
				// with a non-empty element name, a Custom part with non-empty text, or any Mapping
				// part. Then the full envelope goes out in MESSAGE mode; otherwise only the body's
				// first element is sent in PAYLOAD mode. For example, a Custom header part with
				// empty text takes the else branch.
				if ((headerPart instanceof SimpleMessageRequestPart && !StringUtils.isEmpty(((SimpleMessageRequestPart) headerPart).elementName()))
						|| (headerPart instanceof AdvancedMessagePart && !StringUtils.isEmpty(((AdvancedMessagePart) headerPart).elementName()))
						|| (headerPart instanceof CustomMessageRequestPart && !StringUtils.isEmpty(((CustomMessageRequestPart) headerPart).text()))
						|| (headerPart instanceof MappingRequestPart))
				{
					messageBody = getBAISForSOAPBodyType(buildSOAPRequestMessage(logger, requestInfo));
					sendOnlyBody = false;
				}
				else
				{
					messageBody = getBAISForSOAPBodyType(buildSOAPRequestBody(logger, requestInfo));
					sendOnlyBody = true;
				}
			} catch (XMLStreamException e) {
				throw new WebserviceException("Server", "Error while building SOAP message for operation '" + soapAction + "'", e);
			}

			return call(logger,
					configuration,
					requestInfo.importedWebserviceDefinition(),
					requestInfo.serviceName(),
					location,
					soapAction,
					messageBody,
					requestInfo.useHttpAuthentication(),
					requestInfo.httpAuthenticationUserName(),
					requestInfo.httpAuthenticationPassword(),
					requestInfo.customHttpHeaders(),
					sendOnlyBody,
					requestInfo.shouldValidate(),
					requestInfo.requestTimeout(),
					requestInfo.callAsOneWayService());
		} else {
			// Without a definition, getSOAPVersion falls back to SOAP 1.1, so the envelope is
			// always a 1.1 envelope here, posted as UTF-8 text/xml.
			try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
				buildSOAPRequestMessage(logger, requestInfo).serialize(outputStream);

				ByteArrayEntity outputEntity = new ByteArrayEntity(outputStream.toByteArray());
				outputEntity.setContentType("text/xml");
				outputEntity.setContentEncoding("UTF-8");

				return call(logger, location, soapAction, outputEntity, requestInfo.useHttpAuthentication(), requestInfo.httpAuthenticationUserName(), requestInfo.httpAuthenticationPassword());
			} catch (XMLStreamException e) {
				throw new WebserviceException("Server", "Error while building SOAP message for operation '" + soapAction + "'", e);
			}
		}
	}

	/**
	 * Sends a caller-built SOAP string as it is; nothing is rendered from model parts.
	 */
	@Deprecated
	public static IWebserviceResponse call(ILogNode logger, String location, String soapAction, String customRequest, boolean useHttpAuthentication, String httpAuthenticationUserName, String httpAuthenticationPassword) throws WebserviceException, IOException
	{
		// The concatenation of the whole request is skipped unless trace is on.
		if (logger.isTraceEnabled()) {
			logger.trace("Calling webservice " + location + ":" + soapAction + " with custom request: " + customRequest);
		}

		return call(logger, location, soapAction, getStringRequestEntity(customRequest), useHttpAuthentication, httpAuthenticationUserName, httpAuthenticationPassword);
	}

	@Deprecated
	public static IWebserviceResponse call(ILogNode logger, String location, String soapAction, String customRequest) throws WebserviceException, IOException
	{
		// Authentication is switched off, so the empty user name and password are never read.
		return call(logger, location, soapAction, customRequest, false, "", "");
	}

	@Deprecated
	public static IWebserviceResponse call(ILogNode logger, String location, String soapAction, InputStream inputStream) throws WebserviceException, IOException
	{
		// The whole stream is read, so the content length is exact.
		ByteArrayEntity byteArrayEntity = new ByteArrayEntity(IOUtils.toByteArray(inputStream));
		// The request is labelled UTF-8 text/xml whatever encoding the stream's bytes actually
		// use.
		byteArrayEntity.setContentType("text/xml");
		byteArrayEntity.setContentEncoding("UTF-8");

		return call(logger, location, soapAction, byteArrayEntity, false, "", "");
	}

	/*
	 * Posts the request entity over plain HTTP; it does not depend on an imported WSDL.
	 */
	private static IWebserviceResponse call(ILogNode logger, String location, String soapAction, HttpEntity requestEntity, boolean useHttpAuthentication, String httpAuthenticationUserName, String httpAuthenticationPassword) throws WebserviceException, IOException {
		// Trimming happens before both the URI check and the post, so spaces around the configured
		// location are harmless.
		String trimmedLocation = trimAndValidateURL(location);

		DefaultHttpClient httpclient = getDefaultClient(logger);
		// Routes come from the JVM's default ProxySelector, so system proxy settings and any
		// installed selector apply to this client.
		httpclient.setRoutePlanner(new ProxySelectorRoutePlanner(httpclient.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));

		HttpPost httppost = new HttpPost(trimmedLocation);
		httppost.setEntity(requestEntity);
		// URL.getHost drops the port, so a location on port 8080 of host h sends the header value
		// h.
		httppost.setHeader("Host", new URL(trimmedLocation).getHost());
		httppost.setHeader("SOAPAction", soapAction);

		if (useHttpAuthentication) {
			// Basic authentication is built by hand: the user "a" and the password "b" give "a:b",
			// which encodes to the header "Basic YTpi". The bytes come from the platform default
			// charset.
			String usernameAndPassword = httpAuthenticationUserName + ":" + httpAuthenticationPassword;
			httppost.setHeader("Authorization", "Basic " + new String(Base64.encodeBase64(usernameAndPassword.getBytes()), StandardCharsets.US_ASCII));
		}

		httppost.setEntity(requestEntity);

		logger.debug("Requesting '" + soapAction + "' at '" + trimmedLocation + "'");
		HttpResponse response;
		try {
			// executePostMethod turns checked IO failures into DravivoRuntimeException, so this
			// catch also covers connection errors. The connection manager is shut down before
			// rethrowing because no response object will own the client.
			response = executePostMethod(httppost, httpclient);
		} catch (RuntimeException e) {
			httpclient.getConnectionManager().shutdown();
			throw e;
		}
		logger.debug("Response received from '" + soapAction + "' at '" + trimmedLocation + "'");
		// The body stream is tied to the open connection, so the client must stay alive until the
		// caller closes the returned response.
		InputStream responseStream = response.getEntity().getContent();
		// With debug on, the whole body is read into memory and replaced by a new stream over the
		// same text; without the replacement the caller would receive an already consumed stream.
		if (logger.isDebugEnabled()) {
			responseStream = logResponseBody(logger, soapAction, responseStream);
		}

		//check response code
		int statusCode = response.getStatusLine().getStatusCode();

		// A 500 is taken as a SOAP fault and its body goes into the exception text; the client is
		// shut down once the body has been read.
		if (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
			try {
				throw new WebserviceException("Server", "Invalid webservice call, received SOAP fault response:\n" + IOUtils.toString(responseStream));
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
		} else if (statusCode != HttpStatus.SC_OK) {
			httpclient.getConnectionManager().shutdown();
			throw new WebserviceException("Server", "Encountered unexpected HTTP response code (" + statusCode + ") after calling webservice at " + trimmedLocation);
		}

		// On 200 the response takes ownership of both the stream and the client; closing it shuts
		// the client down.
		return new WebserviceResponse(responseStream, httpclient);
	}

	/**
	 * Calls an operation of a service from the imported WSDL.
	 */
	private static IWebserviceResponse call(final ILogNode logger, final Configuration configuration, final ImportedWebserviceDefinition importedWebservice,
			String requestedServiceName, String location, final String soapAction, final InputStream messageBody,
			boolean useHttpAuthentication, String httpAuthenticationUserName, String httpAuthenticationPassword, Map<String, Object> customHttpHeaders,
			final boolean sendOnlyBody, final boolean shouldValidate, final int requestTimeOut, final boolean callAsOneWayService) throws WebserviceException
	{
		// The location is checked first, so a bad URI fails with a "Client" fault before any
		// service or port lookup.
		final String postLocation = trimAndValidateURL(location);

		// The port QName joins the definition's namespace with the selected service's port name,
		// and the Dispatch is bound to that port.
		final ImportedService importedService = importedWebservice.getService(requestedServiceName);
		final QName portName = new QName(importedWebservice.namespaceURI(), importedService.getPortName());

		// The whole dispatch, network call included, runs inside doPrivileged; the resulting
		// SAXSource is null for one-way calls.
		final SAXSource saxSource = new Runner<SAXSource>(){
			@Override
			public SAXSource execute() {
				return AccessController.doPrivileged(createDispatch(logger, configuration, portName, sendOnlyBody, postLocation, soapAction,
						useHttpAuthentication, httpAuthenticationUserName, httpAuthenticationPassword,
						customHttpHeaders, messageBody, importedService, shouldValidate, requestTimeOut, callAsOneWayService));
			}
		}.runUsingClassLoaderOf(MetroConfig.class);  // Sets thread context classloader for Metro (JAX WS) runtime
		
		// This response carries only a SAXSource, with no stream or client, so its close has
		// nothing to release.
		return new WebserviceResponse(saxSource);
	}

	/**
	 * Wraps the SOAP string as a UTF-8 text/xml entity; a failure inside the privileged block
	 * surfaces as DravivoRuntimeException instead of a checked exception.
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
	
	/**
	 * Returns, without running it, the privileged action that performs the JAX-WS call; the caller
	 * hands it to doPrivileged. A new Dispatch is created on every call.
	 */
	private static PrivilegedAction<SAXSource> createDispatch(final ILogNode logger, final Configuration configuration, final QName portName, 
				final boolean sendOnlyBody, final String postLocation, 
				final String soapAction, final boolean useHttpAuthentication, final String httpAuthenticationUserName, 
				final String httpAuthenticationPassword, final Map<String, Object> customHttpHeaders, 
				final InputStream messageBody, final ImportedService importedService, 
				final boolean shouldValidate, final int requestTimeOut, final boolean callAsOneWayService)
	{
		return new PrivilegedAction<SAXSource>() {
			@Override
			public SAXSource run() {
				Dispatch<Source> sourceDispatch;
				Dispatch<Message> messageDispatch;

				MessageDumpingFeature dumpFeature = null;
				
				// The MTOM decision is carried by the stream's runtime type, which
				// getBAISForSOAPBodyType sets when it finds an XOP Include element.
				final boolean useMtom = messageBody instanceof MtomByteArrayInputStream;

				// Messages are dumped only at trace level, and never for one-way calls.
				if (logger.isTraceEnabled() && !callAsOneWayService) {
					dumpFeature = new MessageDumpingFeature();
				}
				
				StreamSource streamSource =  new StreamSource(messageBody);
				SAXSource responseSource;
				
				if(sendOnlyBody)
				{
					// In PAYLOAD mode the stream holds only the operation element, and JAX-WS
					// wraps it in an envelope for the port's binding.
					sourceDispatch = createDispatchObject(importedService.getService(configuration), portName, Source.class, Service.Mode.PAYLOAD, shouldValidate, useMtom, dumpFeature);
					setRequestContextValues(sourceDispatch.getRequestContext(), importedService, postLocation, soapAction, useHttpAuthentication,
							httpAuthenticationUserName, httpAuthenticationPassword, customHttpHeaders, requestTimeOut);
					
					logger.debug("Requesting '" + soapAction + "' at '" + postLocation + "'");
					try {
						if(callAsOneWayService)
						{
							sourceDispatch.invokeOneWay(streamSource);
							responseSource = null;
						} else {
							// The returned Source is cast to SAXSource, the type
							// WebserviceResponse stores.
							responseSource = (SAXSource) sourceDispatch.invoke(streamSource);
						}
					} finally {
                        // Two messages are taken from the dump queue and only the second is
                        // written to the trace log.
                        if (dumpFeature != null) {
                            dumpFeature.nextMessage();
                            logger.trace(dumpFeature.nextMessage());
                        }
						// The request body is closed whether the call returned or threw.
						closeStream(messageBody, logger);
					}

					logger.debug("Response received from '" + soapAction + "' at '" + postLocation + "'");
				} else {
					// In MESSAGE mode the stream is a complete envelope that includes the rendered
					// header.
					messageDispatch = createDispatchObject(importedService.getService(configuration), portName, Message.class,
                            Service.Mode.MESSAGE, shouldValidate, useMtom, dumpFeature);
					setRequestContextValues(messageDispatch.getRequestContext(), importedService, postLocation, soapAction,
							useHttpAuthentication, httpAuthenticationUserName, httpAuthenticationPassword, customHttpHeaders, requestTimeOut);

					Message requestMessage;
					try {
						// The version comes from the imported service, the same source
						// getSOAPFactory used when the envelope was built.
						requestMessage = Messages.create(streamSource, getSOAPVersion(importedService));
					}
					catch (WebserviceException e) {
						closeStream(messageBody, logger);
						throw new DravivoRuntimeException(e);
					}

					logger.debug("Requesting '" + soapAction + "' at '" + postLocation + "'");
					try {
						if(callAsOneWayService)
						{
							messageDispatch.invokeOneWay(requestMessage);
							responseSource = null;
						} else {
							// Only the payload of the reply is returned as a source; the reply's
							// envelope and headers are not passed on.
							responseSource = (SAXSource) messageDispatch.invoke(requestMessage).readPayloadAsSource();
						}
					} finally {
                        if (dumpFeature != null) {
                            dumpFeature.nextMessage();
                            logger.trace(dumpFeature.nextMessage());
                        }
						closeStream(messageBody, logger);
					}

					logger.debug("Response received from '" + soapAction + "' at '" + postLocation + "'");
				}
				return responseSource;
			}
		};
	}

	/**
	 * Close failures are only logged at debug, so they never replace the outcome of the call.
	 */
	private static void closeStream(InputStream stream, ILogNode logger) {
		try {
			stream.close();
		} catch (IOException e) {
			logger.debug("Failed to close input stream of message body", e);
		}
	}

	/**
	 * Features go in this order: the optional dump, optional schema validation, then MTOM, which
	 * is always added but enabled only when useMtom is true. A traced, validated, non-MTOM call
	 * gets [dump, validation, MTOM off].
	 */
	private static <T> Dispatch<T> createDispatchObject(Service service, QName portName, Class<T> type, Service.Mode mode, boolean shouldValidate, boolean useMtom, MessageDumpingFeature messageDumpingFeature) {
		List<WebServiceFeature> webServiceFeatures = Lists.newArrayList();
		if (messageDumpingFeature != null) {
			webServiceFeatures.add(messageDumpingFeature);
		}

		if (shouldValidate && !useMtom) {
			// Schema validation is skipped for MTOM messages
			webServiceFeatures.add(new SchemaValidationFeature(WebserviceValidationErrorHandler.class));
		}

		MTOMFeature mtomFeature = new MTOMFeature(useMtom);
		webServiceFeatures.add(mtomFeature);

		WebServiceFeature[] features = new WebServiceFeature[webServiceFeatures.size()];
		webServiceFeatures.toArray(features);
		return service.<T>createDispatch(portName, type, mode, features);
	}

	/**
	 * Fills the request context of a single Dispatch; nothing written here is shared with other
	 * calls.
	 */
	private static void setRequestContextValues(
			Map<String, Object> context, ImportedService service, String postLocation, String soapAction,
			boolean useHttpAuthentication, String httpAuthenticationUserName, String httpAuthenticationPassword, Map<String, Object> customHttpHeaders,
            int requestTimeOut)
	{
		context.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, postLocation);

		// The SOAPAction header is sent only because SOAPACTION_USE_PROPERTY is set to true.
		context.put(BindingProvider.SOAPACTION_USE_PROPERTY, true);
		context.put(BindingProvider.SOAPACTION_URI_PROPERTY, soapAction);

        // The timeout is taken in seconds and converted to milliseconds, so 30 becomes 30000; zero
        // or a negative value keeps the runtime default.
        if (requestTimeOut > 0) {
            context.put("com.sun.xml.ws.request.timeout", requestTimeOut * 1000);
        }

		// A custom SSL socket factory from the imported service replaces the default one for HTTPS
		// endpoints.
		if (service.getCustomSSLSocketFactory() != null) {
			context.put("com.sun.xml.ws.transport.https.client.SSLSocketFactory", service.getCustomSSLSocketFactory());
		}

		// Here the credentials go to the JAX-WS runtime for HTTP basic authentication, while the
		// plain HTTP path builds the header itself.
		if (useHttpAuthentication) {
			context.put(BindingProvider.USERNAME_PROPERTY, httpAuthenticationUserName);
			context.put(BindingProvider.PASSWORD_PROPERTY, httpAuthenticationPassword);
		}

		// Each custom value becomes a one-element list of its string form, so {"X-Id": 5} becomes
		// {"X-Id": ["5"]} and a null value becomes the text "null". The headers map is always set,
		// even when it is empty.
		Map<String, List<String>> headers = Maps.newHashMap();
		for (Map.Entry<String, Object> entry : customHttpHeaders.entrySet()){
			headers.put(entry.getKey(), Collections.<String>singletonList(String.valueOf(entry.getValue())));
		}
		context.put(MessageContext.HTTP_REQUEST_HEADERS, headers);
	}

	/**
	 * Creates a fresh client for every call. Proxy credentials are registered only when both the
	 * http.proxyUser and http.proxyPassword system properties are set; http.proxyPort must then
	 * parse as an integer, or parseInt throws NumberFormatException.
	 */
	private static DefaultHttpClient getDefaultClient(ILogNode logger)
	{
		DefaultHttpClient httpClient = new DefaultHttpClient();

		String proxyUser = System.getProperty("http.proxyUser");
		String proxyPassword = System.getProperty("http.proxyPassword");

		if (proxyUser != null && proxyPassword != null)
		{
			String proxyHost = System.getProperty("http.proxyHost");
			String proxyPort = System.getProperty("http.proxyPort");
			logger.debug("Using proxy credentials '" + proxyUser + "' for proxy '" + proxyHost + ":" + proxyPort + "'");

			httpClient.getCredentialsProvider().setCredentials(
					new AuthScope(proxyHost, Integer.parseInt(proxyPort)),
					new UsernamePasswordCredentials(proxyUser, proxyPassword));
		}
		return httpClient;
	}

	/**
	 * Runs the post with privileges; IOException and other checked failures come back as
	 * DravivoRuntimeException wrapping the PrivilegedActionException.
	 */
	private static HttpResponse executePostMethod(final HttpPost post, final DefaultHttpClient httpclient)
	{
		try {
			return AccessController.doPrivileged(new PrivilegedExceptionAction<HttpResponse>() {
				@Override
				public HttpResponse run() throws IOException {
					return httpclient.execute(post);
				}
			});
		} catch (PrivilegedActionException e) {
			throw new DravivoRuntimeException(e);
		}
	}

	/**
	 * Serializes the element and scans its descendants for an element named include in the XOP
	 * include namespace, matching both names case-insensitively. On a match the bytes go into an
	 * MtomByteArrayInputStream, which createDispatch reads as the signal to enable MTOM and skip
	 * schema validation.
	 */
	private static ByteArrayInputStream getBAISForSOAPBodyType(OMElement soapBodyElement) throws XMLStreamException, IOException {
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			// TODO optimize, serialize directly to bais?
			soapBodyElement.serialize(baos);
			boolean isMTOMStream = false;
			// getDescendants(false) leaves out the element itself, so only nested elements are
			// checked.
			Iterator<OMElement> iterator = IteratorUtil.ofType(OMElement.class, soapBodyElement.getDescendants(false));
			while (iterator.hasNext()) {
				OMElement element = iterator.next();
				if ("include".equalsIgnoreCase(element.getLocalName()) && "http://www.w3.org/2004/08/xop/include".equalsIgnoreCase(element.getNamespace().getNamespaceURI())) { //MTOM
					isMTOMStream = true;
					break;
				}
			}

			if (isMTOMStream) {
				return new MtomByteArrayInputStream(baos.toByteArray());
			} else {
				return new ByteArrayInputStream(baos.toByteArray());
			}
		}
	}

	/**
	 * Picks the Axiom factory for the request's SOAP version, which is 1.1 when there is no
	 * imported definition or no service name.
	 */
	private static SOAPFactory getSOAPFactory(final RequestInfo requestInfo)
	{
		return new Runner<SOAPFactory>(){
			@Override
			protected SOAPFactory execute() throws Exception {
				SOAPVersion soapVersion = getSOAPVersion(requestInfo);
				if(soapVersion == SOAPVersion.SOAP_11) {
					return OMAbstractFactory.getSOAP11Factory();
				} else if (soapVersion == SOAPVersion.SOAP_12) {
					return OMAbstractFactory.getSOAP12Factory();
				} else {
					throw new WebserviceException("Server", "Undefined soap version: " + soapVersion);
				}
			}
		}.runUsingClassLoaderOf(SOAPVersion.class); // Set thread context classloader for the SOAP factory lookup
	}

	/**
	 * Wrapped as a PrivilegedAction so that buildSOAPRequestMessage can create the envelope inside
	 * doPrivileged.
	 */
	private static PrivilegedAction<SOAPEnvelope> getSOAPEnvelope(final SOAPFactory soapFactory)
	{
		return new PrivilegedAction<SOAPEnvelope>() {
			public SOAPEnvelope run() {
				return soapFactory.getDefaultEnvelope();
			}
		};
	}

	private static OMElement buildSOAPRequestMessage(final ILogNode logger, RequestInfo requestInfo) throws OMException, WebserviceException {
		final SOAPFactory soapFactory = getSOAPFactory(requestInfo);

		SOAPEnvelope envelope = AccessController.doPrivileged(getSOAPEnvelope(soapFactory));
		// Both schema namespaces from WebserviceConstants are declared on the envelope, each
		// QName's local part serving as the prefix, so rendered parts can refer to them.
		envelope.declareNamespace(WebserviceConstants.xmlSchema.getLocalPart(), WebserviceConstants.xmlSchema.getNamespaceURI());
		envelope.declareNamespace(WebserviceConstants.xmlSchemaInstance.getLocalPart(), WebserviceConstants.xmlSchemaInstance.getNamespaceURI());

		// The header is rendered before the body, and both parts receive the request's
		// nullValueOption.
		requestInfo.headerPart().render(soapFactory, envelope.getHeader(), requestInfo.nullValueOption());
		requestInfo.bodyPart().render(soapFactory, envelope.getBody(), requestInfo.nullValueOption());

		logRequest(logger, envelope, requestInfo);
		return envelope;
	}

	/**
	 * Renders the body part into a temporary element named Body and returns its first child, so
	 * only that one element is sent and any later children are not.
	 */
	private static OMElement buildSOAPRequestBody(ILogNode logger, RequestInfo requestInfo) throws OMException, WebserviceException {
		SOAPFactory soapFactory = getSOAPFactory(requestInfo);
		OMElement soapBody = soapFactory.createOMElement(new QName("Body"));

		requestInfo.bodyPart().render(soapFactory, soapBody, requestInfo.nullValueOption());

		// The trace log shows the temporary Body wrapper, not only the returned element.
		logRequest(logger, soapBody, requestInfo);

		return soapBody.getFirstElement();
	}

	/**
	 * Logs only at trace level; when the definition uses MTOM, a note is prepended saying that
	 * binary data will be sent as MTOM attachments.
	 */
	private static void logRequest(ILogNode logger, OMElement element, RequestInfo requestInfo) {
		if (!logger.isTraceEnabled()) {
			return;
		}
		String message = requestInfo.importedWebserviceDefinition() != null && requestInfo.importedWebserviceDefinition().useMtom() ? "Be aware that binary data in produced XML will be extracted and attached to the request using the MTOM method. " : "";
		logger.trace(message + "Created soap request:" + SystemUtils.LINE_SEPARATOR + element);
	}

	/**
	 * Returns the trimmed location once it parses as a URI. A parse error becomes a "Client" fault
	 * that quotes the untrimmed input. A location with surrounding spaces comes back without them.
	 */
	private static String trimAndValidateURL(String location) throws WebserviceException
	{
		String trimmedLocation = location == null ? null : location.trim();

		//Validate location
		try {
			new URI(trimmedLocation);
		} catch (URISyntaxException e) {
			throw new WebserviceException("Client", "URL '" + location + "' is not a valid URL", e);
		}

		return trimmedLocation;
	}

	/**
	 * Reads the entire body into a string for the debug log and returns a fresh stream over that
	 * string, because reading consumed the original.
	 */
	private static InputStream logResponseBody(ILogNode logger, String soapAction, InputStream inputStream) throws IOException
	{
		String responseBody = IOUtils.toString(inputStream);
		logger.debug("Response content for '" + soapAction + "': \n" + responseBody);

		return IOUtils.toInputStream(responseBody);
	}

    /**
     * Both a service name and an imported definition are needed to look up the version; if either
     * is missing, SOAP 1.1 is used.
     */
    private static SOAPVersion getSOAPVersion(RequestInfo requestInfo) throws WebserviceException
    {
        SOAPVersion soapVersion;
        if(requestInfo.serviceName() != null && requestInfo.importedWebserviceDefinition() != null)
        {
            ImportedService importedService = requestInfo.importedWebserviceDefinition().getService(requestInfo.serviceName());
            soapVersion = getSOAPVersion(importedService);
        } else {
            soapVersion = SOAPVersion.SOAP_11;
        }

        return soapVersion;
    }

	/**
	 * Maps the model's version to the Metro constant; any value other than SOAP11 or SOAP12 fails
	 * with a "Server" fault.
	 */
	private static SOAPVersion getSOAPVersion(ImportedService importedService) throws WebserviceException{
		SOAPVersion soapVersion;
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

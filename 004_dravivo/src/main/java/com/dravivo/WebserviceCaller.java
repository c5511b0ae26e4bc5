/*
 * Sends SOAP requests and returns IWebserviceResponse objects over one of two routes, chosen by
 * whether the request carries an imported web service. Without one, the envelope is built with
 * Axiom (or supplied raw by the caller) and posted with Apache HttpClient. That response wraps the
 * body stream together with the client, and the client's connections stay open until the response
 * is closed. With an imported service, Metro's Dispatch API sends either the full envelope or only
 * the body payload, inside a privileged action run under Metro's class loader, and the reply comes
 * back as a SAXSource. Envelope building picks the Axiom SOAP 1.1 or 1.2 factory from the port's
 * version and falls back to 1.1 when there is no imported service.
 */
package com.dravivo;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.core.conf.Configuration;
import com.dravivo.core.impl.MxRuntimeImpl;
import com.dravivo.integration.WebserviceException;
import com.dravivo.integration.model.webservices.ModelSoapVersion;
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
import javax.xml.ws.Service.Mode;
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
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.protocol.HTTP;

public class WebserviceCaller
{
	/**
	 * Shared log node. Debug level records request and response markers and full HTTP reply
	 * bodies; trace level records built envelopes, custom request content and Metro message dumps.
	 */
	private static ILogNode logger = MxRuntimeImpl.getInstance().getLogger("WebServices");

	/**
	 * Entry point for model-built requests. It builds content from the request info's header and
	 * body handling, then takes the raw HTTP route or the Metro route. An XMLStreamException from
	 * building becomes a WebserviceException with fault code "Server".
	 */
	public static IWebserviceResponse invokeOperation(
			Configuration currentConfiguration, String endpoint, String soapAction,
			WebServiceRequestInfo requestInfo) throws WebserviceException,
			IOException
	{
		logger.debug("Building request for '" + soapAction + "' call to '" + endpoint + "'");
		
		// With no imported service there is no port to supply a SOAP version or a Metro service,
		// so the envelope is always built in full and, because resolveSoapVersion needs the
		// service, always as SOAP 1.1.
		if (requestInfo.getWebService() == null)
		{
			byte[] content;
			try
			{
				content = buildSoapEnvelopeBytes(requestInfo);
			}
			catch (XMLStreamException e)
			{
				throw new WebserviceException("Server", "Error while building SOAP message for operation '" + soapAction + "'", e);
			}

			ByteArrayEntity entity = new ByteArrayEntity(content);
			entity.setContentType("text/xml");
			// Content type and encoding are only set as entity headers; the serialized bytes are
			// passed through unchanged.
			entity.setContentEncoding(HTTP.UTF_8);

			return executeHttpRequest(endpoint, soapAction, entity,
					requestInfo.isHttpAuthentication(), requestInfo.getHttpAuthenticationUserName(),
					requestInfo.getHttpAuthenticationPassword());
		}
		else
		{
			InputStream stream;
			boolean payloadProvider;
			try
			{
				MessagePart headerHandling = requestInfo.getHeaderHandling();
				// A full envelope is needed whenever there is something to put in the SOAP header:
				// a named complex or composite part, a formatted part with a format string, or any
				// variable part. Because && binds tighter than ||, the nesting reads as a plain OR
				// of these four cases.
				if (((headerHandling instanceof AbstractComplexMessagePart) && !StringUtils.isEmpty(((AbstractComplexMessagePart)headerHandling).getName())
						|| ((headerHandling instanceof CompositeMessagePart) && !StringUtils.isEmpty(((CompositeMessagePart)headerHandling).getName())
						|| (headerHandling instanceof FormattedMessagePart && !StringUtils.isEmpty(((FormattedMessagePart)headerHandling).getFormat())
						|| (headerHandling instanceof VariableMessagePart)))))
				{
					byte[] content = buildSoapEnvelopeBytes(requestInfo);
					stream = new ByteArrayInputStream(content);
					// The full envelope goes out in MESSAGE mode, so Metro sends these bytes as
					// the whole message.
					payloadProvider = false;
				}
				else
				{
					// With nothing for the header, only the body's first element is sent, and
					// Metro wraps it in its own envelope in PAYLOAD mode.
					byte[] content = buildSoapBodyBytes(requestInfo);
					stream = new ByteArrayInputStream(content);
					payloadProvider = true;
				}
			}
			catch (XMLStreamException e)
			{
				throw new WebserviceException("Server", "Error while building SOAP message for operation '" + soapAction + "'", e);
			}

			// The port is looked up with the request info's own soap action, while the soapAction
			// argument is the value sent on the wire.
			return invokeWithMetro(
					currentConfiguration, requestInfo.getWebService(),
					requestInfo.getSoapAction(), endpoint, soapAction,
					stream, requestInfo.isHttpAuthentication(),
					requestInfo.getHttpAuthenticationUserName(),
					requestInfo.getHttpAuthenticationPassword(),
					requestInfo.getCustomHeaders(),
					payloadProvider, requestInfo.isBodyEncoded());
		}
	}

	/**
	 * Posts a caller-supplied XML string exactly as given, with no envelope building.
	 */
	public static IWebserviceResponse invokeWithCustomRequest(String endpoint, String soapAction,
			String content, boolean authentication, String username, String password)
			throws WebserviceException, IOException
	{
		if (logger.isTraceEnabled()) {
			logger.trace("Calling webservice " + endpoint + ":" + soapAction + " with custom request: " + content);
		}

		final StringEntity entity = toXmlEntity(content);

		return executeHttpRequest(endpoint, soapAction, entity, authentication, username, password);
	}

	/**
	 * Builds the entity inside doPrivileged. Any checked exception from the constructor arrives as
	 * PrivilegedActionException and is rethrown unchecked as DravivoRuntimeException.
	 */
	private static StringEntity toXmlEntity(final String content) {
	  try {
          return AccessController.doPrivileged(new PrivilegedExceptionAction<StringEntity>() {
                  @Override
                  public StringEntity run() throws Exception {
                          return new StringEntity(content, ContentType.create("text/xml", HTTP.UTF_8));
                  }
          });
  } catch (PrivilegedActionException e) {
          throw new DravivoRuntimeException(e);
  }
	}

	/**
	 * Same as invokeWithCustomRequest with HTTP authentication off, so the empty user name and
	 * password are never used.
	 */
	public static IWebserviceResponse invokeSimple(String endpoint, String soapAction,
			String content) throws WebserviceException, IOException
	{
		return invokeWithCustomRequest(endpoint, soapAction, content, false, "", "");
	}

	public static IWebserviceResponse invokeWithStream(String endpoint,
			String soapAction, InputStream content) throws WebserviceException,
			IOException
	{
		// Reads the whole stream into memory. IOUtils.toByteArray does not close it, so the caller
		// still owns content and must close it.
		ByteArrayEntity entity = new ByteArrayEntity(IOUtils.toByteArray(content));
		entity.setContentType("text/xml");
		entity.setContentEncoding(HTTP.UTF_8);

		return executeHttpRequest(endpoint, soapAction, entity, false, "", "");
	}

	/**
	 * Shared by all raw HTTP calls. A fresh client is made per call and is either shut down here
	 * on a failure status or handed to the WebserviceResponse, which shuts it down on close.
	 */
	private static IWebserviceResponse executeHttpRequest(String endpoint,
			String soapAction, HttpEntity entity, boolean httpAuthentication,
			String username, String password) throws WebserviceException, IOException
	{
		String validatedEndpoint = validateUrl(endpoint);
		DefaultHttpClient webservice = createHttpClient();
		// Routes through whatever the JVM's default ProxySelector returns for the endpoint, so the
		// standard http.proxyHost style system properties take effect.
		webservice.setRoutePlanner(new ProxySelectorRoutePlanner(
				webservice.getConnectionManager().getSchemeRegistry(),
				ProxySelector.getDefault()));
		
		HttpPost postRequest = new HttpPost(validatedEndpoint);
		postRequest.setEntity(entity);
		// The Host header is set from the URL's host only, without the port.
		postRequest.setHeader("Host", new URL(validatedEndpoint).getHost());
		postRequest.setHeader("SOAPAction", soapAction);

		if (httpAuthentication)
		{
			String userinfo = username + ":" + password;
			// The credentials are "user:password" encoded in Base64 with the platform default
			// charset; for user "a" and password "b" the header is "Basic YTpi".
			String basicAuthentication = "Basic " + new String(Base64.encodeBase64(userinfo.getBytes()));
			postRequest.setHeader("Authorization", basicAuthentication);
		}

		postRequest.setEntity(entity);

		logger.debug("Requesting '" + soapAction + "' at '" + validatedEndpoint + "'");
		HttpResponse response = executePost(postRequest, webservice);
		logger.debug("Response received from '" + soapAction + "' at '" + validatedEndpoint + "'");
		
		// The entity stream is taken before the status check, so the 500 branch can put the fault
		// body into the exception text.
		InputStream stream = response.getEntity().getContent();
		// Logging drains the network stream into a string and replaces it with an in-memory copy,
		// so callers still receive the full body.
		if (logger.isDebugEnabled())
			stream = logResponse(soapAction, stream); 

		int responseCode = response.getStatusLine().getStatusCode();
		// A 500 status is treated as a SOAP fault and its body becomes the exception message. The
		// finally block shuts the client down even if reading the body fails.
		if (responseCode == HttpStatus.SC_INTERNAL_SERVER_ERROR)
		{
			// SOAP fault via HTTP 500 (invalid request)
			try
			{
				throw new WebserviceException("Server", "Invalid webservice call, received SOAP fault response:\n" + IOUtils.toString(stream));
			}
			finally
			{
				webservice.getConnectionManager().shutdown();
			}
		}
		else if (responseCode != HttpStatus.SC_OK)
		{
			// Any status other than 200 or 500 shuts the client down before throwing, since no
			// response object will take ownership of it.
			webservice.getConnectionManager().shutdown();
			throw new WebserviceException("Server", "Encountered unexpected HTTP response code (" + responseCode + ") after calling webservice at " + validatedEndpoint);
		}

		// On 200 both the open stream and the client are handed over, and the connection is
		// released only when the response's close runs.
		return new WebserviceResponse(stream, webservice);
	}

	/**
	 * Runs the dispatch under MetroConfig's class loader via Runner and inside doPrivileged.
	 * Runner returns Object, which is why the result is cast. The dispatch call consumes the
	 * request stream once.
	 */
	private static IWebserviceResponse invokeWithMetro(
			final Configuration configuration, final ImportedWebService service, final String inputSoapAction,
			final String endpoint, final String soapAction,
			final InputStream stream, final boolean useBasicAuthentication,
			final String username, final String password,
			final Map<String, Object> headers, final boolean payloadProvider, final boolean bodyEncoded)
			throws WebserviceException
	{
		final String endpointUrl = validateUrl(endpoint);
		final WebServicePort port = service.getOperation(inputSoapAction);
		final QName serviceQName = new QName(service.getTargetNamespace(), port.getPortName());

		SAXSource result = (SAXSource) new Runner<SAXSource>() {
			public SAXSource createSource() {
				return AccessController.doPrivileged(
						createDispatchAction(configuration, serviceQName,payloadProvider, endpointUrl, soapAction, useBasicAuthentication, username, password, headers, stream, port, bodyEncoded));
			}

			@Override
			public Object execute() throws Exception {
				return createSource();
			}
		}.runUsingClassLoaderOf(MetroConfig.class);
		
		return new WebserviceResponse(result);
	}

	private static PrivilegedAction<SAXSource> createDispatchAction(final Configuration configuration,
			final QName serviceQName, final boolean payloadProvider, final String endpointUrl, final String soapAction,
			final boolean useBasicAuthentication, final String username,
			final String password, final Map<String, Object> headers,
			final InputStream inputStream, final WebServicePort port, final boolean bodyEncoded) {
		// Both branches set up the same request context; they differ only in dispatch mode and in
		// how the reply becomes a SAXSource.
		return new PrivilegedAction<SAXSource>() {
			public SAXSource createSource() {
				MessageDumpingFeature traceFeature = null;
				// Message dumping is switched on only at trace level, because it adds an extra
				// feature to the dispatch.
				if (logger.isTraceEnabled())
					traceFeature = new MessageDumpingFeature();

				SAXSource result;
				if (payloadProvider)
				{
					Dispatch<Source> payloadDispatch = createDispatch(
							port.getService(configuration), serviceQName, Source.class,
							Service.Mode.PAYLOAD, bodyEncoded, traceFeature);
					Map<String, Object> requestContext = payloadDispatch.getRequestContext();
					configureRequestContext(requestContext, port,endpointUrl, soapAction, useBasicAuthentication, username, password, headers);

					StreamSource source = new StreamSource(inputStream);
					
					logger.debug("Requesting '" + soapAction + "' at '" + endpointUrl + "'");
					try
					{
						// In PAYLOAD mode the reply Source is cast to SAXSource, so the Source
						// Metro returns here has to be a SAXSource.
						result = (SAXSource)payloadDispatch.invoke(source);
					}
					finally
					{
						if (traceFeature != null) {
							// The feature queues one dump per message. The first call drops the
							// request dump and the second logs the next one, the reply. This runs
							// in finally so the dumps are logged even when invoke throws.
							traceFeature.nextMessage();
							logger.trace(traceFeature.nextMessage());
						}
					}
					logger.debug("Response received from '" + soapAction + "' at '" + endpointUrl + "'");
				}
				else
				{
					Dispatch<Message> messageDispatch = createDispatch(port.getService(configuration), serviceQName, Message.class, Mode.MESSAGE, bodyEncoded, traceFeature);
					Map<String, Object> requestContext = messageDispatch.getRequestContext();
					
					configureRequestContext(requestContext, port,endpointUrl, soapAction, useBasicAuthentication, username, password, headers);
					
					Message message;
					try
					{
						// The envelope bytes become a Metro Message using the port's SOAP version.
						// An undefined version is wrapped unchecked because PrivilegedAction.run
						// cannot throw checked exceptions.
						message = Messages.create(new StreamSource(inputStream), toSoapVersion(port));
					}
					catch (WebserviceException e)
					{
						throw new DravivoRuntimeException(e);
					}

					logger.debug("Requesting '" + soapAction + "' at '" + endpointUrl + "'");
					Message responseMessage;
					try
					{
						responseMessage = messageDispatch.invoke(message);
					}
					finally
					{
						if (traceFeature != null) {
							traceFeature.nextMessage();
							logger.trace(traceFeature.nextMessage());
						}
					}
					// Only the reply's payload is returned; its SOAP headers are dropped.
					result = (SAXSource)responseMessage.readPayloadAsSource();
					logger.debug("Response received from '" + soapAction + "' at '" + endpointUrl + "'");
				}
				return result;
			}

			@Override
			public SAXSource run() {
				return createSource();
			}
		};
	}

	/**
	 * Both features are optional. The caller's bodyEncoded flag arrives as enableSchemaValidation
	 * and turns on schema validation reporting to XmlValidationErrorHandler. With neither feature,
	 * the dispatch gets an empty feature array.
	 */
	private static <T> Dispatch<T> createDispatch(Service service,
			QName qName, Class<T> type, Mode mode, boolean enableSchemaValidation, MessageDumpingFeature feature) {
		List<WebServiceFeature> features = Lists.newArrayList();
		if (feature != null)
			features.add(feature);
		if (enableSchemaValidation)
			features.add(new SchemaValidationFeature(XmlValidationErrorHandler.class));
		WebServiceFeature[] webServiceFeatures = new WebServiceFeature[features.size()];
		features.toArray(webServiceFeatures);
		return service.createDispatch(qName, type, mode, webServiceFeatures);
	}

	private static void configureRequestContext(Map<String, Object> requestContext, WebServicePort port,
			String endpointUrl, String soapAction,
			boolean useBasicAuthentication, String username, String password,
			Map<String, Object> headers)
	{
		requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, endpointUrl);
		// SOAPACTION_USE_PROPERTY must be true, or Metro leaves out the SOAPAction URI set on the
		// next line.
		requestContext.put(BindingProvider.SOAPACTION_USE_PROPERTY, Boolean.valueOf(true));
		requestContext.put(BindingProvider.SOAPACTION_URI_PROPERTY, soapAction);
		
		if (port.getSocketFactory() != null)
			requestContext.put("com.sun.xml.ws.transport.https.client.SSLSocketFactory", port.getSocketFactory());

		if (useBasicAuthentication)
		{
			requestContext.put(BindingProvider.USERNAME_PROPERTY, username);
			requestContext.put(BindingProvider.PASSWORD_PROPERTY, password);
		}

		// JAX-WS expects HTTP headers as a map from name to a list of values. Each value is turned
		// into a single string, so a null value becomes "null". The headers map itself must not be
		// null.
		Map<String, Object> headerValues = Maps.newHashMap();
		for(Entry<String, Object> header : headers.entrySet())
		{
			headerValues.put(header.getKey(), Collections.singletonList(String.valueOf(header.getValue())));
		}
		requestContext.put(MessageContext.HTTP_REQUEST_HEADERS, headerValues);
	}
	
	/**
	 * Proxy credentials are set only when both the http.proxyUser and http.proxyPassword system
	 * properties exist. In that case http.proxyPort must hold a number, or parseInt throws
	 * NumberFormatException.
	 */
	private static DefaultHttpClient createHttpClient() {
		DefaultHttpClient webservice = new DefaultHttpClient();

		String user = System.getProperty("http.proxyUser");
		String password = System.getProperty("http.proxyPassword");
		
		if (user != null && password != null)
		{
			String host = System.getProperty("http.proxyHost");
			String port = System.getProperty("http.proxyPort");
			
			logger.debug("Using proxy credentials '" + user + "' for proxy '" + host + ":" + port + "'");
			webservice.getCredentialsProvider().setCredentials(new AuthScope(host, Integer.parseInt(port)), new UsernamePasswordCredentials(user, password));
		}
		return webservice;
	}

	/**
	 * Any failure, including I/O errors, leaves here wrapped in DravivoRuntimeException rather than
	 * as IOException.
	 */
	private static HttpResponse executePost(final HttpPost callWebServiceOperation, final DefaultHttpClient webservice) {
		try {
			return AccessController.doPrivileged(new PrivilegedExceptionAction<HttpResponse>() {
				@Override
				public HttpResponse run() throws Exception {
					return webservice.execute(callWebServiceOperation);
				}

			});
		} catch (PrivilegedActionException e) {
			throw new DravivoRuntimeException(e);
		}
	}

	private static byte[] buildSoapEnvelopeBytes(final WebServiceRequestInfo requestInfo)
			throws XMLStreamException, OMException,
			WebserviceException
	{
		SOAPFactory factory = createSoapFactory(requestInfo);
		
		// The default envelope is created through a privileged action. The xsd and xsi namespaces
		// are then declared on the envelope so the header and body parts can use those prefixes.
		SOAPEnvelope envelope = AccessController.doPrivileged(getDefaultEnvelopeAction(factory));
		envelope.declareNamespace(WebServiceConstants.xsdNamespace.getLocalPart(), WebServiceConstants.xsdNamespace.getNamespaceURI());
		envelope.declareNamespace(WebServiceConstants.xsiNamespace.getLocalPart(), WebServiceConstants.xsiNamespace.getNamespaceURI());
		
		OMElement header = envelope.getHeader();
		MessagePart headerHandling = requestInfo.getHeaderHandling();
		headerHandling.write(factory, header);

		OMElement body = envelope.getBody();
		MessagePart bodyHandling = requestInfo.getBodyHandling();
		bodyHandling.write(factory, body);

		if (logger.isTraceEnabled())
			logger.trace("Created soap envelope:" + SystemUtils.LINE_SEPARATOR + envelope);

		ByteArrayOutputStream contentOutputStream = new ByteArrayOutputStream();

		envelope.serialize(contentOutputStream);
		byte[] content = contentOutputStream.toByteArray();

		return content;
	}

	private static SOAPFactory createSoapFactory(final WebServiceRequestInfo requestInfo) {
		// Runs under SOAPVersion's class loader and returns the Axiom factory matching the
		// resolved version, so both envelope builders write the namespaces of that SOAP version.
		return (SOAPFactory) new Runner<SOAPFactory>() {
			protected SOAPFactory createFactory() throws Exception {
					SOAPVersion soapVersion = resolveSoapVersion(requestInfo);
					if (soapVersion == SOAPVersion.SOAP_11)
						return OMAbstractFactory.getSOAP11Factory();
					else if (soapVersion == SOAPVersion.SOAP_12)
						return OMAbstractFactory.getSOAP12Factory();
					else
						throw new WebserviceException("Server", "Undefined soap version: " + soapVersion);
			}

			@Override
			protected Object execute() throws Exception {
				return createFactory();
			}
		}.runUsingClassLoaderOf(SOAPVersion.class);
	}

	private static PrivilegedAction<SOAPEnvelope> getDefaultEnvelopeAction(final SOAPFactory factory) {
		return new PrivilegedAction<SOAPEnvelope>() {
			public SOAPEnvelope getEnvelope() {
				return factory.getDefaultEnvelope();
			}

			@Override
			public SOAPEnvelope run() {
				return getEnvelope();
			}
		};
	}
	
	private static byte[] buildSoapBodyBytes(WebServiceRequestInfo requestInfo)
			throws XMLStreamException, OMException,
			WebserviceException
	{
		SOAPFactory factory = createSoapFactory(requestInfo);
		
		// Body parts are written into a temporary unqualified "Body" element, and only its first
		// child element is serialized. bodyHandling must therefore write at least one element, or
		// body is null after getFirstElement.
		OMElement body = factory.createOMElement(new QName("Body"));
		MessagePart bodyHandling = requestInfo.getBodyHandling();
		bodyHandling.write(factory, body);

		if (logger.isTraceEnabled())
			logger.trace("Created soap body:" + SystemUtils.LINE_SEPARATOR + body);
		
		body = body.getFirstElement();

		ByteArrayOutputStream contentOutputStream = new ByteArrayOutputStream();
		body.serialize(contentOutputStream);

		return contentOutputStream.toByteArray();
	}

	private static String validateUrl(String endpoint) throws WebserviceException
	{
		// Surrounding whitespace is trimmed before parsing. A null endpoint reaches new URI as
		// null, which throws NullPointerException rather than WebserviceException.
		String trimmedEndpoint = endpoint == null ? null : endpoint.trim();
		
		try
		{
			new URI(trimmedEndpoint);
		}
		catch (URISyntaxException e)
		{
			throw new WebserviceException("Client", "URL '" + endpoint + "' is not a valid URL", e);
		}
		
		return trimmedEndpoint;
	}

	private static InputStream logResponse(String soapAction, InputStream stream) throws IOException {
		// The whole body is buffered as a string using the platform default charset before it is
		// logged.
		String xmlResponse = IOUtils.toString(stream);
		logger.debug("Response content for '" + soapAction + "': \n" + xmlResponse);
		return IOUtils.toInputStream(xmlResponse);
	}

	private static SOAPVersion resolveSoapVersion(WebServiceRequestInfo requestInfo) throws WebserviceException {
		SOAPVersion result;
		// Without a soap action or a web service there is no port to ask, so SOAP 1.1 is used.
		if (requestInfo.getSoapAction() == null || requestInfo.getWebService() == null)
			result = SOAPVersion.SOAP_11;// default
		else
			result = toSoapVersion(requestInfo.getWebService().getOperation(requestInfo.getSoapAction()));
		return result;
	}

	/**
	 * Maps the model's SOAP version enum onto Metro's. Any other value, including null, raises a
	 * WebserviceException with fault code "Server".
	 */
	private static SOAPVersion toSoapVersion(final WebServicePort port) throws WebserviceException {
		SOAPVersion soapVersion;
		if (port.getSoapVersion() == ModelSoapVersion.SOAP11)
			soapVersion = SOAPVersion.SOAP_11;
		else if (port.getSoapVersion() == ModelSoapVersion.SOAP12)
			soapVersion = SOAPVersion.SOAP_12;
		else
			throw new WebserviceException("Server", "Undefined soap version: " + port.getSoapVersion());
		return soapVersion;
	}
}

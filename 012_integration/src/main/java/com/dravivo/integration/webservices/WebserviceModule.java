/*
 * Builds the runtime's web service gateway. The constructor turns each imported service model into
 * a definition keyed by its qualified "Module.Service" name, attaches a client-certificate socket
 * factory where configuration names one, and installs a proxy authenticator from system
 * properties. Outgoing calls look that definition up by name and then delegate to
 * WebserviceCaller. Incoming SOAP and documentation requests each get a fresh handler that
 * receives the same published-service map. Handler URLs come from the request's Host header or,
 * failing that, from the configured application root URL.
 */
package com.dravivo.integration.webservices;

import com.google.common.collect.Maps;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.conf.Configuration;
import com.dravivo.core.conf.WebServiceCertificateInfo;
import com.dravivo.integration.Integration;
import com.dravivo.integration.IntegrationConstants;
import com.dravivo.integration.WebserviceException;
import com.dravivo.integration.model.webservices.ModelImportedService;
import com.dravivo.integration.model.webservices.ModelServiceInfo;
import com.dravivo.integration.model.webservices.ModelVersionedService;
import com.dravivo.integration.webservices.call.ImportedWebserviceDefinition;
import com.dravivo.integration.webservices.call.RequestInfo;
import com.dravivo.integration.webservices.call.WebserviceCaller;
import com.dravivo.integration.webservices.publish.documentation.WebserviceDocHandler;
import com.dravivo.integration.webservices.publish.handling.WebserviceCallHandler;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.m2ee.api.IMxRuntimeResponse;
import com.dravivo.systemwideinterfaces.IWebserviceResponse;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

public class WebserviceModule {

	/**
	 * Published services keyed by service name and then by version number; the constructor stores
	 * the given map as it is and hands it to every handler.
	 */
	private final Map<String, Map<Integer, ModelVersionedService>> publishedServices;
	/**
	 * Keyed by the qualified name that callWebservice looks up; filled only in the constructor,
	 * and a later service with the same name replaces an earlier one.
	 */
	private final Map<String, ImportedWebserviceDefinition> importedWebserviceDefinitions;
	private final LocalComponent component;
	private final ILogNode logger;
	private final Integration integration;

	public WebserviceModule(Integration integration, LocalComponent component,
			Map<String, Map<Integer, ModelVersionedService>> publishedServices,
			Collection<ModelImportedService> importedServices) throws Exception {

		this.integration = integration;
		this.importedWebserviceDefinitions = Maps.newHashMap();
		this.component = component;
		this.logger = component.core().getLogger("WebServices");

		// Must run after the logger is assigned, because it logs the proxy user; the authenticator
		// it installs is JVM-wide.
		setProxySecurity();

		this.publishedServices = publishedServices;

		// Copy, so matched certificates can be removed and the remaining ones reported
		Map<String, WebServiceCertificateInfo> certificates = Maps.newHashMap(component.configuration()
				.getWebServiceCertificates());

		for (ModelImportedService importedService : importedServices) {
			// Example: service "Orders" in module "Sales" gives the key "Sales.Orders" and the
			// WSDL name "Sales.Orders.wsdl"; configured certificate names are matched against the
			// same key.
			String name = importedService.getContainer().getModule().getName() + '.' + importedService.getName();
			String wsdlName = name + ".wsdl";
			ImportedWebserviceDefinition service = new ImportedWebserviceDefinition(name, wsdlName,
					importedService.getDescription().getTargetNamespace());
			this.importedWebserviceDefinitions.put(name, service);

			for (ModelServiceInfo si : importedService.getDescription().getServices()) {
				service.addService(si.getName(), si.getPortName(), si.getSoapVersion());
			}

			// Any exception while loading the keystore or building the SSL context propagates out
			// of the constructor.
			if (certificates.containsKey(name)) {
				setSSLSocketFactory(service, certificates.remove(name));
			}
		}

		for (String name : certificates.keySet()) {
			logger.warn("Certificate specified for unknown imported web service name " + name);
		}

		logger.debug("WebservicesModule initialized");

	}

	/**
	 * Loads the PKCS12 keystore with the configured password and builds key managers from it. Null
	 * trust managers and a null random source leave those parts to the JSSE defaults. It then logs
	 * one info line per alias in the keystore.
	 */
	private void setSSLSocketFactory(ImportedWebserviceDefinition service, WebServiceCertificateInfo certInfo)
			throws Exception {
		KeyStore keystore = KeyStore.getInstance("PKCS12");
		char[] password = certInfo.getPassword().toCharArray();
		// try-with-resources closes the stream even when loading fails, for example on a wrong
		// password.
		try (InputStream certStream = certInfo.getCertificateInputStream()) {
			keystore.load(certStream, password);
		}

		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
		keyManagerFactory.init(keystore, certInfo.getPassword().toCharArray());
		SSLContext sslContext = SSLContext.getInstance("SSL");
		sslContext.init(keyManagerFactory.getKeyManagers(), null, null);

		service.setCustomSSLSocketFactory(sslContext.getSocketFactory());

		Enumeration<String> aliases = keystore.aliases();
		StringBuilder certificateSb;
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			certificateSb = new StringBuilder("Added client certificate '").append(alias);
			certificateSb.append("' for web service '").append(service.getImportedWebserviceName()).append("'.");

			Certificate cert = keystore.getCertificate(alias);
			// An alias may hold no certificate, in which case only the header text is logged.
			if (cert != null) {
				certificateSb.append(SystemUtils.LINE_SEPARATOR).append(cert);
			}

			logger.info(certificateSb);
		}
	}

	/**
	 * Does nothing unless both the http.proxyUser and http.proxyPassword system properties are
	 * set; the host and port are read only for the log message.
	 */
	private void setProxySecurity() {

		final String proxyUser = System.getProperty("http.proxyUser");
		final String proxyPassword = System.getProperty("http.proxyPassword");

		if (proxyUser != null && proxyPassword != null) {
			String proxyHost = System.getProperty("http.proxyHost");
			String proxyPort = System.getProperty("http.proxyPort");
			logger.debug("Using proxy credentials '" + proxyUser + "' for proxy '" + proxyHost + ":" + proxyPort + "'");

			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					// Answers only proxy challenges; server challenges get null, so the proxy
					// credentials are never offered to target hosts.
					if (RequestorType.PROXY.equals(getRequestorType())) {
						return new PasswordAuthentication(proxyUser, proxyPassword.toCharArray());
					} else {
						return null; // no authentication available
					}
				}
			});
		}
	}

	/*
	 * Resolves the imported web service definition by name before performing the call
	 */
	public IWebserviceResponse callWebservice(Configuration cfg, String operationName, String url,
			RequestInfo requestInfo) throws WebserviceException, IOException {

		// With no name, the RequestInfo keeps whatever definition it already holds; an unknown
		// name sets the definition to null, since HashMap.get returns null.
		if (requestInfo.importedWebserviceName() != null) {
			requestInfo.importedWebserviceDefinition_$eq(importedWebserviceDefinitions.get(requestInfo
					.importedWebserviceName()));
		}

		return WebserviceCaller.call(cfg, operationName, url, requestInfo);
	}

	/*
	 * Deprecated, use callWebservice(Configuration cfg, String operationName, String url, RequestInfo
	 * requestInfo) instead
	 */
	@Deprecated
	public IWebserviceResponse callWebservice(String url, String soapAction, String requestBody)
			throws WebserviceException, IOException {
		return WebserviceCaller.call(url, soapAction, requestBody);
	}

	/*
	 * Deprecated, use callWebservice(Configuration cfg, String operationName, String url, RequestInfo
	 * requestInfo) instead
	 */
	@Deprecated
	public IWebserviceResponse callWebservice(String url, String soapAction, InputStream requestBody)
			throws WebserviceException, IOException {
		return WebserviceCaller.call(url, soapAction, requestBody);
	}

	public void handleWebserviceCall(IMxRuntimeRequest req, IMxRuntimeResponse res, String servicePath) {
		WebserviceCallHandler handler = new WebserviceCallHandler(integration, component, publishedServices);
		handler.processRequest(req, res, servicePath);
	}

	public void handleWebserviceDocCall(IMxRuntimeRequest req, IMxRuntimeResponse res, String servicePath) {
		// Unlike the call handler, the documentation handler also receives this module.
		WebserviceDocHandler handler = new WebserviceDocHandler(integration, component, publishedServices, this);
		handler.processRequest(req, res, servicePath);
	}

	public String getWebserviceHandlerURL(IMxRuntimeRequest req) {
		return getWebserviceURLForHandler(req, IntegrationConstants.WebServiceHandler());
	}

	public String getWebserviceDocHandlerURL(IMxRuntimeRequest req) {
		return getWebserviceURLForHandler(req, IntegrationConstants.WebServiceDocumentationHandler());
	}

	/**
	 * Unlike the request-based variant, this one always uses the configured root URL and throws
	 * when it is blank.
	 */
	public String getWebserviceHandlerURL() {
		String rootURL = getApplicationRootURLFromConfiguration();
		return appendHandlerPart(rootURL, IntegrationConstants.WebServiceHandler());
	}

	/**
	 * Falls back to configuration only when the Host header is blank; if the configured root is
	 * blank too, that method's runtime exception reaches the caller.
	 */
	private String getWebserviceURLForHandler(IMxRuntimeRequest req, String handler) {
		String rootURL;
		try {
			rootURL = getHostURLFromRequest(req);
		} catch (HostHeaderMissingException e) {
			component.core().getLogger(IntegrationConstants.WebServicesLogNodeName()).info(
					"HTTP header 'Host' could not be determined, defaulting to application root URL");
			rootURL = getApplicationRootURLFromConfiguration();
		}

		return appendHandlerPart(rootURL, handler);
	}

	private String getHostURLFromRequest(IMxRuntimeRequest request) throws HostHeaderMissingException {
		String host = request.getHeader("Host");
		String protocol = "http://";
		if (StringUtils.isBlank(host)) {
			throw new HostHeaderMissingException();
		}

		String scheme = request.getHeader("X-Forwarded-Scheme");
		if ("https".equals(scheme)) {
			protocol = "https://";
		}
		return String.format("%s%s", protocol, host);
	}

	private String getApplicationRootURLFromConfiguration() {
		Configuration configuration = component.runtime().getConfiguration();
		String root = configuration.getApplicationRootUrl();
		if (StringUtils.isBlank(root)) {
			throw new DravivoRuntimeException(
					"Failed to determine web service handler URL, application root URL was not set.");
		}
		return root;
	}

	private String appendHandlerPart(String root, String handler) {
		if (!StringUtils.endsWith(root, "/")) {
			root += "/";
		}

		return root + handler;
	}
}

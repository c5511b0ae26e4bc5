/*
 * Sets up the outbound side of web service calls once at construction. It installs a JVM-wide
 * proxy authenticator when proxy credentials are given. It builds one definition per imported
 * service, with its services and ports, and gives each a client-certificate socket factory when a
 * certificate is configured under its name. Outgoing calls find the matching definition by name
 * before going to WebserviceCaller. Incoming service and documentation requests get a fresh
 * handler each time, and every handler shares the published services map passed in at
 * construction.
 */
package com.dravivo.integration.webservices;

import com.google.common.collect.Maps;
import com.dravivo.core.conf.Configuration;
import com.dravivo.core.conf.WebServiceCertificateInfo;
import com.dravivo.integration.IntegrationConstants;
import com.dravivo.integration.WebserviceException;
import com.dravivo.integration.internal.InternalIntegration;
import com.dravivo.integration.model.integration.ModelVersionedService;
import com.dravivo.integration.model.webservices.ModelImportedService;
import com.dravivo.integration.model.webservices.ModelServiceInfo;
import com.dravivo.integration.webservices.call.ImportedWebserviceDefinition;
import com.dravivo.integration.webservices.call.RequestInfo;
import com.dravivo.integration.webservices.call.WebserviceCaller;
import com.dravivo.integration.webservices.publish.documentation.WebserviceDocHandler;
import com.dravivo.integration.webservices.publish.handling.WebserviceCallHandler;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.m2ee.api.IMxRuntimeResponse;
import com.dravivo.systemwideinterfaces.IWebserviceResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

public class WebserviceModule {

	private final ILogNode logger;
	
	/**
	 * Published services keyed by name and then by integer version; the same map instance goes to
	 * every call and documentation handler.
	 */
	private final Map<String, Map<Integer, ModelVersionedService>> publishedServices;
	/**
	 * Keyed by "Module.Service" names; filled only by the constructor and later read by
	 * callWebservice.
	 */
	private final Map<String, ImportedWebserviceDefinition> importedWebserviceDefinitions = Maps.newHashMap();

	private final InternalIntegration integration;

	public WebserviceModule(InternalIntegration integration, Map<String, Map<Integer, ModelVersionedService>> publishedServices, Collection<ModelImportedService> importedWebservices) throws Exception {
		this.integration = integration;
		this.logger = this.integration.core().getLogger(IntegrationConstants.WebServicesLogNodeName());

		// The default Authenticator is process-wide, so this affects every URL connection in the
		// JVM, not only web service calls.
		setProxySecurity();

		this.publishedServices = publishedServices;

		// A mutable copy, so each certificate can be removed when its service is found; whatever
		// is left afterwards names no imported service.
		final Map<String, WebServiceCertificateInfo> remainingCerts = Maps.newHashMap(this.integration.configuration().getWebServiceCertificates());

		for (ModelImportedService importedWebservice : importedWebservices) {
			
			// For example, service "Orders" in module "Sales" gives "Sales.Orders", with a WSDL
			// file name of "Sales.Orders.wsdl".
			final String importedWebserviceName = importedWebservice.getContainer().getModule().getName() + '.' + importedWebservice.getName();
			final String wsdlFileName = importedWebserviceName + ".wsdl";
			
			final ImportedWebserviceDefinition importedWebserviceDefinition = new ImportedWebserviceDefinition(importedWebserviceName, wsdlFileName, importedWebservice.getDescription().getTargetNamespace());
			// If two imported services produce the same name, the later put replaces the earlier
			// definition.
			importedWebserviceDefinitions.put(importedWebserviceName, importedWebserviceDefinition);
			
			for (ModelServiceInfo serviceInfo : importedWebservice.getDescription().getServices()) {
				importedWebserviceDefinition.addService(serviceInfo.getName(), serviceInfo.getPortName(), serviceInfo.getSoapVersion());
			}

			// Removing the entry marks the certificate as used, so the warning loop below reports
			// only certificates that matched no service.
			if (remainingCerts.containsKey(importedWebserviceName)) {
				setSSLSocketFactory(importedWebserviceDefinition, remainingCerts.remove(importedWebserviceName));
			}
		}
		
		for (String certName : remainingCerts.keySet()) {
			logger.warn("Certificate specified for unknown imported web service name " + certName);
		}

		logger.debug("WebservicesModule initialized");
	}

	/**
	 * Loads the certificate as a PKCS12 keystore and uses the same password to unlock the store
	 * and its keys. Any failure, such as a wrong password or a bad file, is thrown out of the
	 * constructor.
	 */
	private void setSSLSocketFactory(final ImportedWebserviceDefinition importedWebserviceDefinition, WebServiceCertificateInfo certInfo) throws Exception {
		final KeyStore certStore = KeyStore.getInstance("PKCS12");
		try (InputStream certStream = certInfo.getCertificateInputStream()) {
			certStore.load(certStream, certInfo.getPassword().toCharArray());
		}
		
		final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
		keyManagerFactory.init(certStore, certInfo.getPassword().toCharArray());
		
		final SSLContext context = SSLContext.getInstance("SSL");
		// Null trust managers and a null random source make JSSE use its default trust store and
		// default SecureRandom, so only the client key side is customised.
		context.init(keyManagerFactory.getKeyManagers(), null, null);
		importedWebserviceDefinition.setCustomSSLSocketFactory(context.getSocketFactory());

		// Logs one line per keystore alias, so a store with several entries produces several log
		// lines.
		final Enumeration<String> aliases = certStore.aliases();
		while (aliases.hasMoreElements()) {
			final String alias = aliases.nextElement();
			final StringBuilder infoSentence = new StringBuilder("Added client certificate '")
														.append(alias)
													.append("' for web service '")
														.append(importedWebserviceDefinition.getImportedWebserviceName())
													.append("'.");
			final Certificate certificate = certStore.getCertificate(alias);
			// getCertificate returns null for an alias that holds no certificate; only the header
			// sentence is logged then.
			if (certificate != null) {
					infoSentence.append(SystemUtils.LINE_SEPARATOR)
								.append(certificate);
			}
			
			logger.info(infoSentence);
		}
	}

	/**
	 * Does nothing unless both the http.proxyUser and http.proxyPassword system properties are
	 * set. Host and port are read only for the debug message and may be null there.
	 */
	private void setProxySecurity() {
		final String proxyUser = System.getProperty("http.proxyUser");
		final String proxyPassword = System.getProperty("http.proxyPassword");

		if (proxyUser != null && proxyPassword != null) {
			final String proxyHost = System.getProperty("http.proxyHost");
			final String proxyPort = System.getProperty("http.proxyPort");
			logger.debug("Using proxy credentials '" + proxyUser + "' for proxy '" + proxyHost + ":" + proxyPort + "'");

			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					// Credentials are given only for proxy challenges; returning null for server
					// challenges means no credentials are offered to the target host.
					if (RequestorType.PROXY.equals(getRequestorType())) {
						return new PasswordAuthentication(proxyUser, proxyPassword.toCharArray());
					}

					return null;
				}
			});
		}
	}

	/**
	 * Fills the request's imported definition from its service name before the call. A name that
	 * is not registered yields null from the map. When the name is null, any definition already on
	 * the request is kept.
	 */
	public IWebserviceResponse callWebservice(Configuration configuration, String location, String action, RequestInfo requestInfo)
			throws WebserviceException, IOException {
		
		if (requestInfo.importedWebserviceName() != null) {
			requestInfo.importedWebserviceDefinition_$eq(importedWebserviceDefinitions.get(requestInfo.importedWebserviceName()));
		}
		
		return WebserviceCaller.call(logger, configuration, location, action, requestInfo);
	}

	/**
	 * The deprecated overloads skip the definition lookup and pass no configuration, so no client
	 * certificate socket factory is applied.
	 */
	@Deprecated
	public IWebserviceResponse callWebservice(String location, String action, InputStream body)
			throws WebserviceException, IOException {
		return WebserviceCaller.call(logger, location, action, body);
	}

	@Deprecated
	public IWebserviceResponse callWebservice(String location, String action, String body)
			throws WebserviceException, IOException {
		return WebserviceCaller.call(logger, location, action, body);
	}

	/**
	 * A new handler per request; handlers share only the published services map and the
	 * integration object.
	 */
	public void handleWebserviceCall(IMxRuntimeRequest request, IMxRuntimeResponse response, String pathPart) {
		new WebserviceCallHandler(integration, publishedServices).processRequest(request, response, pathPart);
	}

	public void handleWebserviceDocCall(IMxRuntimeRequest request, IMxRuntimeResponse response, String pathPart) {
		// The doc handler also gets this module, so it can ask for handler URLs while rendering
		// documentation.
		new WebserviceDocHandler(integration, publishedServices, this).processRequest(request, response, pathPart);
	}
	
    /**
     * Builds from the configured application root URL, whereas the overloads below derive the root
     * from the incoming request.
     */
    public String getWebserviceHandlerURL() {
    	return appendHandlerPart(integration.getApplicationRootURLFromConfiguration(), IntegrationConstants.WebServiceHandler());
    }

	public String getWebserviceHandlerURL(IMxRuntimeRequest request) {
    	return getWebserviceURLForHandler(request, IntegrationConstants.WebServiceHandler());
    }

	public String getWebserviceDocHandlerURL(IMxRuntimeRequest request) {
    	return getWebserviceURLForHandler(request, IntegrationConstants.WebServiceDocumentationHandler());
    }

    private String getWebserviceURLForHandler(IMxRuntimeRequest request, String handler) {
    	final String rootUrl = integration.getRootUrl(request);
        return appendHandlerPart(rootUrl, handler);
    }

    private String appendHandlerPart(String url, String handler) {
        if (!StringUtils.endsWith(url, "/")) {
            url = url + "/";
        }
    	return url + handler;
	}
}

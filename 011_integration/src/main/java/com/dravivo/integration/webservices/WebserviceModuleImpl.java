/*
 * Implements the web service module by building a definition for every imported service once, at
 * construction, and keeping the published service map it is given. The constructor reads client
 * certificates from configuration and turns each one whose key matches an imported service's full
 * name into an SSL socket factory. It warns about any certificate left unused. Outbound calls look
 * up the stored definition by name and delegate to WebserviceCaller. Inbound and documentation
 * requests each get a fresh handler that shares the published map. Handler URLs are a root URL and
 * a handler part joined by exactly one slash.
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
import com.dravivo.integration.webservices.call.ImportedService;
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

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

public class WebserviceModuleImpl implements WebserviceModule {

    /**
     * Keyed by the full name 'Module.Service'. It is written only in the constructor and read on
     * each outbound call that names an imported service.
     */
    private final Map<String, ImportedWebserviceDefinition> importedWebserviceDefinitions = Maps
            .newHashMap();
    /**
     * Published services grouped by name and then by an integer key. The map is passed unchanged
     * to every call handler and documentation handler.
     */
    private final Map<String, Map<Integer, ModelVersionedService>> publishedServices;
    private final ILogNode logger;
    private final InternalIntegration integration;

    public WebserviceModuleImpl(
            InternalIntegration integration,
            Map<String, Map<Integer, ModelVersionedService>> publishedServices,
            Collection<ModelImportedService> importedServices) throws Exception {

        this.integration = integration;
        // The logger must be set before setProxySecurity runs, because that method logs through
        // it.
        this.logger = integration.core().getLogger(
                IntegrationConstants.WebServicesLogNodeName());
        setProxySecurity();

        this.publishedServices = publishedServices;

        // Copied so that removing matched entries below leaves the configuration's own map alone.
        // Whatever remains afterwards had no matching imported service.
        Map<String, WebServiceCertificateInfo> wsCertificates = Maps.newHashMap(integration
                .configuration().getWebServiceCertificates());

        for (ModelImportedService importedService : importedServices) {
            String wsName = importedService.getName();
            // For module 'Sales' and service 'Orders' this gives 'Sales.Orders' and the WSDL name
            // 'Sales.Orders.wsdl'. Certificate matching and later lookups both use this full name.
            String fullName = importedService.getContainer().getModule().getName() + '.' + wsName;
            String wsdlName = fullName + ".wsdl";

            SSLSocketFactory socketFactory = null;

            if (wsCertificates.containsKey(fullName)) {
                // Removing the entry marks the certificate as used. If the certificate fails to
                // load, the exception propagates out of the constructor.
                socketFactory = getSSLSocketFactory(fullName, wsCertificates.remove(fullName));
            }

            ImportedWebserviceDefinition definition = new ImportedWebserviceDefinition(fullName,
                    wsdlName,
                    importedService.getDescription().getTargetNamespace(),
                    importedService.getUseMtom(), socketFactory);

            // If two imported services share a full name, only the later definition stays in the
            // map.
            importedWebserviceDefinitions.put(fullName, definition);

            // Register all services (and their ports and soap versions) per imported definition
            for (ModelServiceInfo service : importedService.getDescription().getServices()) {
                definition.addService(new ImportedService(definition, service.getName(), service
                        .getPortName(), service.getSoapVersion()));
            }
        }

        // Only certificates never removed above remain here, so each warning names a configured
        // key that matched no imported service.
        for (String name : wsCertificates.keySet()) {
            logger.warn("Certificate specified for unknown imported web service name " + name);
        }

        logger.debug("WebservicesModule initialized");
    }

    /**
     * Loads the certificate as a PKCS12 key store and builds key managers from it with the same
     * password. It returns the socket factory of an SSL context that uses those keys.
     */
    private SSLSocketFactory getSSLSocketFactory(String importedServiceFullName,
            WebServiceCertificateInfo certificateInfo) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] certificatePassword = certificateInfo.getPassword().toCharArray();
        // try-with-resources closes the certificate stream even when loading fails, for example on
        // a wrong password.
        try (InputStream certificateStream = certificateInfo.getCertificateInputStream()) {
            keyStore.load(certificateStream, certificatePassword);
        }

        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
        keyManagerFactory.init(keyStore, certificateInfo.getPassword().toCharArray());
        SSLContext context = SSLContext.getInstance("SSL");
        // Passing null for the trust managers and the random source makes the context fall back to
        // the platform defaults for both.
        context.init(keyManagerFactory.getKeyManagers(), null, null);

        // Each alias in the store is logged, with its certificate text appended on a new line when
        // the alias has one.
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            StringBuilder message = new StringBuilder()
                    .append("Added client certificate '")
                    .append(alias)
                    .append("' for web service '")
                    .append(importedServiceFullName)
                    .append("'.");

            Certificate cert = keyStore.getCertificate(alias);
            if (cert != null) {
                message.append(SystemUtils.LINE_SEPARATOR).append(cert);
            }
            logger.info(message);
        }
        return context.getSocketFactory();
    }

    /**
     * Installs a JVM-wide default Authenticator only when both the http.proxyUser and
     * http.proxyPassword system properties are set. Otherwise nothing changes.
     */
    private void setProxySecurity() {
        final String proxyUsername = System.getProperty("http.proxyUser");
        final String proxyPassword = System.getProperty("http.proxyPassword");
        if (proxyUsername != null && proxyPassword != null) {
            String host = System.getProperty("http.proxyHost");
            String port = System.getProperty("http.proxyPort");
            logger.debug("Using proxy credentials '" + proxyUsername + "' for proxy '" + host
                    + ":" + port + "'");

            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    // Credentials are returned only for proxy challenges. Returning null for
                    // server challenges means this authenticator supplies nothing there.
                    if (RequestorType.PROXY.equals(getRequestorType())) {
                        return new PasswordAuthentication(proxyUsername, proxyPassword
                                .toCharArray());
                    }
                    return null;
                }
            });
        }
    }

    @Override
    public IWebserviceResponse callWebservice(Configuration configuration, String location,
            String soapAction, RequestInfo requestInfo) throws WebserviceException, IOException {

        // Determine if this is an imported webservice
        if (requestInfo.importedWebserviceName() != null) {
            // A name that was never registered stores null, because the map lookup returns null
            // for a missing key.
            requestInfo.importedWebserviceDefinition_$eq(importedWebserviceDefinitions
                    .get(requestInfo.importedWebserviceName()));
        }

        return WebserviceCaller.call(logger, configuration, location, soapAction, requestInfo);
    }

    @Override
    @Deprecated
    public IWebserviceResponse callWebservice(String location, String soapAction,
            InputStream inputStream) throws WebserviceException, IOException {
        return WebserviceCaller.call(logger, location, soapAction, inputStream);
    }

    @Override
    @Deprecated
    public IWebserviceResponse callWebservice(String location, String soapAction, String body)
            throws WebserviceException, IOException {
        return WebserviceCaller.call(logger, location, soapAction, body);
    }

    @Override
    public void handleWebserviceCall(IMxRuntimeRequest req, IMxRuntimeResponse resp, String wsName) {
        // A new handler is built for every request, so no handler instance is reused between
        // requests.
        new WebserviceCallHandler(integration, publishedServices).processRequest(req, resp, wsName);
    }

    @Override
    public void handleWebserviceDocCall(IMxRuntimeRequest req, IMxRuntimeResponse resp,
            String wsName) {
        // Besides the published services, the documentation handler also receives this module.
        new WebserviceDocHandler(integration, publishedServices, this).processRequest(
                req, resp, wsName);
    }

    @Override
    public String getWebserviceHandlerURLFromConfiguration() {
        // Uses the configured root URL rather than an incoming request, so no request is needed.
        String wsUrl = integration.getApplicationRootURLFromConfiguration();
        return appendHandlerPart(wsUrl, IntegrationConstants.WebServiceHandler());
    }

    @Override
    public String getWebserviceHandlerURL(IMxRuntimeRequest req) {
        return getWebserviceURLForHandler(req, IntegrationConstants.WebServiceHandler());
    }

    @Override
    public String getWebserviceDocHandlerURL(IMxRuntimeRequest req) {
        return getWebserviceURLForHandler(req,
                IntegrationConstants.WebServiceDocumentationHandler());
    }

    private String getWebserviceURLForHandler(IMxRuntimeRequest req, String handlerPart) {
        String wsUrl = integration.getRootUrl(req);
        return appendHandlerPart(wsUrl, handlerPart);
    }

    private String appendHandlerPart(String wsUrl, String handlerPart) {
        if (!StringUtils.endsWith(wsUrl, "/")) {
            wsUrl = wsUrl + "/";
        }
        return wsUrl + handlerPart;
    }
}

/*
 * Sets up the runtime's web service support. At construction it installs proxy credentials, builds
 * one definition per imported service keyed by "Module.Service", and attaches client certificates
 * from the configuration. Outgoing calls look up the definition named in a RequestInfo, store it
 * on that RequestInfo and hand it to WebserviceCaller. Incoming SOAP and documentation requests
 * each get a fresh handler that shares the published-services map. getWebserviceHandlerURL builds
 * the base address for the handler path.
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

import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.SystemUtils;

public class WebserviceModule {
   /**
    * Outer key is a String and inner key an Integer. The map is kept as given and passed to every
    * handler the two handle methods create.
    */
   private final Map<String, Map<Integer, ModelVersionedService>> publishedServices;
   /**
    * Filled only in the constructor, keyed by "Module.ServiceName". callWebservice reads it to
    * resolve the name carried by a RequestInfo.
    */
   private final Map<String, ImportedWebserviceDefinition> importedWebserviceDefinitions = Maps.newHashMap();
   private final LocalComponent component;
   private final ILogNode logger;
   private final Integration integration;

   public WebserviceModule(Integration integration, LocalComponent component, Map<String, Map<Integer, ModelVersionedService>> publishedServices, Collection<ModelImportedService> importedServices) throws Exception {
      this.integration = integration;
      this.component = component;
      this.logger = component.core().getLogger("WebServices");
      // Must run after the logger is assigned, because setProxySecurity logs through it.
      this.setProxySecurity();
      this.publishedServices = publishedServices;
      // A copy, so removing matched entries below leaves the configuration's own map unchanged.
      // Whatever is left after the loop has no matching imported service.
      Map certificateMap = Maps.newHashMap(component.configuration().getWebServiceCertificates());
      Iterator serviceIterator = importedServices.iterator();

      while(serviceIterator.hasNext()) {
         ModelImportedService importedService = (ModelImportedService)serviceIterator.next();
         String moduleName = importedService.getContainer().getModule().getName();
         // Example: service "Orders" in module "Sales" gives "Sales.Orders" and the WSDL file
         // "Sales.Orders.wsdl". The same key is used for the certificate lookup below.
         String importedWebserviceName = moduleName + '.' + importedService.getName();
         String wsdlFileName = importedWebserviceName + ".wsdl";
         ImportedWebserviceDefinition importedWebserviceDefinition = new ImportedWebserviceDefinition(importedWebserviceName, wsdlFileName, importedService.getDescription().getTargetNamespace());
         // A second imported service with the same full name would replace the earlier entry.
         this.importedWebserviceDefinitions.put(importedWebserviceName, importedWebserviceDefinition);
         Iterator serviceInfoIterator = importedService.getDescription().getServices().iterator();

         while(serviceInfoIterator.hasNext()) {
            ModelServiceInfo serviceInfo = (ModelServiceInfo)serviceInfoIterator.next();
            // Services are registered by name, so if two in one description share a name only the
            // last is kept.
            importedWebserviceDefinition.addService(serviceInfo.getName(), serviceInfo.getPortName(), serviceInfo.getSoapVersion());
         }

         if (certificateMap.containsKey(importedWebserviceName)) {
            // remove both fetches the certificate and marks it as claimed, so the warning loop
            // sees only unused ones.
            this.setSSLSocketFactory(importedWebserviceDefinition, (WebServiceCertificateInfo)certificateMap.remove(importedWebserviceName));
         }
      }

      // Certificates left over belong to no imported web service
      for (String webserviceName : (Set<String>)certificateMap.keySet()) {
         this.logger.warn("Certificate specified for unknown imported web service name " + webserviceName);
      }

      this.logger.debug("WebservicesModule initialized");
   }

   /**
    * Builds a client-certificate socket factory for one imported service. The PKCS12 store is
    * opened with the configured password, and the same password unlocks its keys in the SunX509
    * key manager. The SSL context gets those key managers, with null trust managers and randomness
    * so the defaults apply. The stream is closed even if loading fails, and any exception
    * propagates and aborts module construction.
    */
   private void setSSLSocketFactory(ImportedWebserviceDefinition importedWebserviceDefinition, WebServiceCertificateInfo certificateInfo) throws Exception {
      KeyStore clientStore = KeyStore.getInstance("PKCS12");
      char[] jksPasswordPassword = certificateInfo.getPassword().toCharArray();
      try (InputStream certificateStream = certificateInfo.getCertificateInputStream()) {
         clientStore.load(certificateStream, jksPasswordPassword);
      }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
      kmf.init(clientStore, certificateInfo.getPassword().toCharArray());
      SSLContext context = SSLContext.getInstance("SSL");
      context.init(kmf.getKeyManagers(), null, null);
      importedWebserviceDefinition.setCustomSSLSocketFactory(context.getSocketFactory());
      // Logs every alias in the store, adding the certificate's text form when the alias has one.
      Enumeration enumeration = clientStore.aliases();

      while(enumeration.hasMoreElements()) {
         String alias = (String)enumeration.nextElement();
         StringBuilder logMessage = (new StringBuilder()).append("Added client certificate '").append(alias).append("' for web service '").append(importedWebserviceDefinition.getImportedWebserviceName()).append("'.");
         Certificate clientCertificate = clientStore.getCertificate(alias);
         if (clientCertificate != null) {
            logMessage.append(SystemUtils.LINE_SEPARATOR).append(clientCertificate);
         }

         this.logger.info(logMessage);
      }

   }

   /**
    * Installs a JVM-wide default Authenticator only when both http.proxyUser and
    * http.proxyPassword are set; otherwise the current default is left alone. The authenticator
    * answers proxy challenges only and returns null for server challenges, so it never offers the
    * proxy credentials to a target host.
    */
   private void setProxySecurity() {
      final String proxyUsername = System.getProperty("http.proxyUser");
      final String proxyPassword = System.getProperty("http.proxyPassword");
      if (proxyUsername != null && proxyPassword != null) {
         String proxyHost = System.getProperty("http.proxyHost");
         String proxyPort = System.getProperty("http.proxyPort");
         // Host and port are logged as read, so an unset property appears as "null".
         this.logger.debug("Using proxy credentials '" + proxyUsername + "' for proxy '" + proxyHost + ":" + proxyPort + "'");
         Authenticator.setDefault(new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
               return Authenticator.RequestorType.PROXY.equals(this.getRequestorType()) ? new PasswordAuthentication(proxyUsername, proxyPassword.toCharArray()) : null;
            }
         });
      }
   }

   /**
    * Resolves the definition named in requestInfo and stores it on that same object before
    * delegating, so WebserviceCaller reads it from there. An unknown name stores null. A null name
    * leaves any earlier definition untouched.
    */
   public IWebserviceResponse callWebservice(Configuration configuration, String soapActionIdentifier, String callName, RequestInfo requestInfo) throws WebserviceException, IOException {
      if (requestInfo.getImportedWebserviceName() != null) {
         ImportedWebserviceDefinition importedWebserviceDefinition = (ImportedWebserviceDefinition)this.importedWebserviceDefinitions.get(requestInfo.getImportedWebserviceName());
         requestInfo.setImportedWebserviceDefinition(importedWebserviceDefinition);
      }

      return WebserviceCaller.call(configuration, soapActionIdentifier, callName, requestInfo);
   }

   /**
    * Passes straight through to WebserviceCaller with no RequestInfo, so no imported definition is
    * resolved.
    */
   @Deprecated
   public IWebserviceResponse callWebservice(String callName, String fullMessageToSend, InputStream message) throws WebserviceException, IOException {
      return WebserviceCaller.call(callName, fullMessageToSend, message);
   }

   @Deprecated
   public IWebserviceResponse callWebservice(String callName, String fullMessageToSend, String message) throws WebserviceException, IOException {
      return WebserviceCaller.call(callName, fullMessageToSend, message);
   }

   /**
    * Creates a new handler for each request; only the published-services map and the integration
    * and component references are shared.
    */
   public void handleWebserviceCall(IMxRuntimeRequest req, IMxRuntimeResponse resp, String pathInfo) {
      (new WebserviceCallHandler(this.integration, this.component, this.publishedServices)).processRequest(req, resp, pathInfo);
   }

   /**
    * Unlike the call handler, the documentation handler also receives this module.
    */
   public void handleWebserviceDocCall(IMxRuntimeRequest req, IMxRuntimeResponse resp, String pathInfo) {
      (new WebserviceDocHandler(this.integration, this.component, this.publishedServices, this)).processRequest(req, resp, pathInfo);
   }

   /**
    * Prefers the configured application root URL and falls back to the request's Host header when
    * that is null or empty. A slash is added only when missing, so roots "app" and "app/" both
    * give "app/" followed by the handler path from IntegrationConstants.
    */
   public String getWebserviceHandlerURL(IMxRuntimeRequest req) {
      String serverAddress = this.component.runtime().getConfiguration().getApplicationRootUrl();
      if (serverAddress == null || "".equals(serverAddress)) {
         serverAddress = req.getHeader("Host");
         this.logger.debug("Host address for WSDL could not be determined, defaulting to HTTP header 'Host'");
      }

      StringBuilder contextPath = new StringBuilder(serverAddress);
      if (!serverAddress.endsWith("/")) {
         contextPath.append("/");
      }

      contextPath.append(IntegrationConstants.WebServiceHandler());
      return contextPath.toString();
   }
}

/*
 * Groups the services of one imported web service under its full name, WSDL file and target
 * namespace, together with an optional client-certificate socket factory. Each ImportedService
 * keeps a reference back to this object and reads the factory through it.
 */
package com.dravivo.integration.webservices.call;

import com.google.common.collect.Maps;
import com.dravivo.integration.model.webservices.ModelSoapVersion;

import java.util.Collection;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

public class ImportedWebserviceDefinition {
   private final String importedWebserviceName;
   private final String namespaceURI;
   private final String wsdlFileName;
   /**
    * Null unless WebserviceModule found a certificate for this service; it may be set after
    * services are added.
    */
   private SSLSocketFactory sslSocketFactory;
   private final Map<String, ImportedService> services = Maps.newHashMap();

   public ImportedWebserviceDefinition(String importedWebserviceName, String wsdlFileName, String namespaceURI) {
      this.importedWebserviceName = importedWebserviceName;
      this.wsdlFileName = wsdlFileName;
      this.namespaceURI = namespaceURI;
   }

   public String getImportedWebserviceName() {
      return this.importedWebserviceName;
   }

   public String getWsdlFileName() {
      return this.wsdlFileName;
   }

   public String getNamespaceURI() {
      return this.namespaceURI;
   }

   /**
    * Keyed by service name; adding the same name again replaces the earlier service.
    */
   public void addService(String serviceName, String portName, ModelSoapVersion soapVersion) {
      ImportedService importedService = new ImportedService(this, serviceName, portName, soapVersion);
      this.services.put(serviceName, importedService);
   }

   /**
    * Returns null for an unknown name.
    */
   public ImportedService getService(String serviceName) {
      return (ImportedService)this.services.get(serviceName);
   }

   /**
    * A live view of the map's values, so later addService calls show up in it.
    */
   public Collection<ImportedService> getServices() {
      return this.services.values();
   }

   public SSLSocketFactory getCustomSSLSocketFactory() {
      return this.sslSocketFactory;
   }

   public void setCustomSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
      this.sslSocketFactory = sslSocketFactory;
   }
}

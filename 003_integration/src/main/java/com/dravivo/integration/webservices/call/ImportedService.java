/*
 * Represents one service and port of an imported web service and lazily builds its JAX-WS Service
 * from the WSDL file of its parent definition. The parent supplies the WSDL file name, the target
 * namespace and any client-certificate socket factory. Because the factory is read through the
 * parent, one set on the parent later is still seen here.
 */
package com.dravivo.integration.webservices.call;

import com.dravivo.core.conf.Configuration;
import com.dravivo.integration.model.webservices.ModelSoapVersion;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.util.classloading.Runner;
import com.sun.xml.ws.api.message.Message;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.net.ssl.SSLSocketFactory;
import javax.xml.namespace.QName;
import javax.xml.ws.Service;

public class ImportedService {
   private final ImportedWebserviceDefinition importedWebserviceDefinition;
   private final String serviceName;
   private final String portName;
   private final ModelSoapVersion soapVersion;
   /**
    * Null until the first getService call, then cached for the life of this object.
    */
   private Service service;

   public ImportedService(ImportedWebserviceDefinition importedWebserviceDefinition, String serviceName, String portName, ModelSoapVersion soapVersion) {
      this.importedWebserviceDefinition = importedWebserviceDefinition;
      this.serviceName = serviceName;
      this.portName = portName;
      this.soapVersion = soapVersion;
   }

   public String getServiceName() {
      return this.serviceName;
   }

   public String getPortName() {
      return this.portName;
   }

   public ModelSoapVersion getSoapVersion() {
      return this.soapVersion;
   }

   /**
    * Synchronized so concurrent first calls build the Service only once. The configuration is used
    * only on that first call; later calls return the cached Service whatever configuration they
    * pass.
    */
   public synchronized Service getService(final Configuration configuration) {
      if (this.service == null) {
         this.service = (Service)AccessController.doPrivileged(this.getServicePrivileged(configuration));
      }

      return this.service;
   }

   private PrivilegedAction<Service> getServicePrivileged(final Configuration configuration) {
      return new PrivilegedAction<Service>() {
         public Service run() {
            URL wsdlURL;
            try {
               // Resolves basePath/model/wsdls/ plus the definition's WSDL file name, such as
               // "Sales.Orders.wsdl", as a file URL.
               wsdlURL = (new File(new File(configuration.getBasePath(), "model/wsdls/"), ImportedService.this.importedWebserviceDefinition.getWsdlFileName())).toURI().toURL();
            } catch (MalformedURLException e) {
               throw new DravivoRuntimeException("Invalid URL ", e);
            }

            // Created through Runner using the class loader of Message, with the service QName
            // built from the definition's namespace and this service's name.
            return (Service)(new Runner<Service>() {
               protected Service execute() throws Exception {
                  return Service.create(wsdlURL, new QName(ImportedService.this.importedWebserviceDefinition.getNamespaceURI(), ImportedService.this.serviceName));
               }
            }).runUsingClassLoaderOf(Message.class);
         }
      };
   }

   public SSLSocketFactory getCustomSSLSocketFactory() {
      return this.importedWebserviceDefinition.getCustomSSLSocketFactory();
   }
}

/*
 * Holds one imported web service's definition, service name, port name and SOAP version, and
 * builds the JAX-WS Service for it on demand. getService creates the Service on its first call
 * through a privileged action, which finds the WSDL file under the configuration's base path and
 * calls Service.create with the definition's namespace and this service name, and then installs a
 * handler resolver. The Service is cached in a field guarded by the synchronized getService, so
 * later calls return the same instance and ignore their configuration argument.
 * getCustomSSLSocketFactory returns the definition's own socket factory.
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
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;
import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.HandlerResolver;
import javax.xml.ws.handler.PortInfo;

public class ImportedService {

	private final ImportedWebserviceDefinition importedWebserviceDefinition;

	private final String serviceName;

	private final String portName;

	private final ModelSoapVersion soapVersion;

	/**
	 * Null until the first getService call, and assigned only there while the object's lock is
	 * held.
	 */
	private Service service;

	public ImportedService(ImportedWebserviceDefinition importedWebserviceDefinition, String serviceName, String portName,
			ModelSoapVersion soapVersion) {
		this.importedWebserviceDefinition = importedWebserviceDefinition;
		this.serviceName = serviceName;
		this.portName = portName;
		this.soapVersion = soapVersion;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getPortName() {
		return portName;
	}

	public ModelSoapVersion getSoapVersion() {
		return soapVersion;
	}

	public synchronized Service getService(final Configuration configuration) {

		if (this.service == null) {
			// The WSDL lookup and Service.create run inside AccessController.doPrivileged, so they
			// use this code's permissions rather than those of its callers.
			this.service = AccessController.doPrivileged(getServicePrivileged(configuration));
			this.service.setHandlerResolver(new HandlerResolver() {

				@Override
				public List<Handler> getHandlerChain(PortInfo portInfo) {
					List<Handler> handlerChain = new ArrayList<Handler>();
					if (importedWebserviceDefinition.useMtom()) {
						handlerChain.add(new MtomHandler());
					}
					return handlerChain;
				}
			});
		}
		return this.service;
	}

	/**
	 * The WSDL path is resolved as basePath/model/wsdls/<wsdlFileName>, and a bad path surfaces as
	 * DravivoRuntimeException.
	 */
	private PrivilegedAction<Service> getServicePrivileged(final Configuration configuration) {
		return new PrivilegedAction<Service>() {

			public Service run() {

				//Get WSDL URL
				final URL wsdlURL;
				try {
					File wsdlLocation = new File(new File(configuration.getBasePath(), "model/wsdls/"), importedWebserviceDefinition.wsdlFileName());
					wsdlURL = wsdlLocation.toURI().toURL();
				} catch (MalformedURLException e) {
					throw new DravivoRuntimeException("Invalid URL ", e);
				}

				// Service.create runs through Runner.runUsingClassLoaderOf, which is given
				// Message.class from the JAX-WS runtime.
				return new Runner<Service>() {

					protected Service execute() throws Exception {
						// The QName pairs the definition's namespace URI with this service's name;
						// portName and soapVersion play no part in it.
						Service service = Service.create(wsdlURL, new QName(importedWebserviceDefinition.namespaceURI(), serviceName));
						return service;
					}
				}.runUsingClassLoaderOf(Message.class);
			}
		};
	}

	public SSLSocketFactory getCustomSSLSocketFactory() {
		return importedWebserviceDefinition.customSslSocketFactory();
	}

}

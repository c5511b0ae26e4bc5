/*
 * Holds one imported web service definition with its service name, port name and SOAP version, and
 * lazily builds a JAX-WS Service from that definition's WSDL file under the configured base path.
 * getService creates the Service once, inside a privileged action, and installs a handler resolver
 * that adds an MTOM handler when the definition requests MTOM. getCustomSSLSocketFactory turns the
 * definition's optional socket factory into a plain reference.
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

import scala.Option;

public class ImportedService
{
	private final ImportedWebserviceDefinition importedWebserviceDefinition;
	private final String serviceName;
	private final String portName;
	private final ModelSoapVersion soapVersion;

	/**
	 * Cached after the first getService call; later calls return it and ignore their configuration
	 * argument.
	 */
	private Service service;

	public ImportedService(ImportedWebserviceDefinition importedWebserviceDefinition, String serviceName, String portName, ModelSoapVersion soapVersion)
	{
		this.importedWebserviceDefinition = importedWebserviceDefinition;
		this.serviceName = serviceName;
		this.portName = portName;
		this.soapVersion = soapVersion;
	}

	public String getServiceName()
	{
		return serviceName;
	}

	public String getPortName()
	{
		return portName;
	}

	public ModelSoapVersion getSoapVersion()
	{
		return soapVersion;
	}

	/**
	 * Synchronized so that concurrent first calls create and configure only one Service.
	 */
	synchronized public Service getService(final Configuration configuration)
	{
		if (service == null)
		{
			service = AccessController.doPrivileged(getServicePrivileged(configuration));
			// The resolver builds a new handler list each time it is asked, reading the MTOM flag
			// at that moment.
			service.setHandlerResolver(info -> {
				List ret = new ArrayList<>();
				if (importedWebserviceDefinition.useMtom())
				{
					ret.add(new MtomHandler());
				}
				return ret;
			});
		}
		return service;
	}

	private PrivilegedAction<Service> getServicePrivileged(final Configuration configuration)
	{
		return () -> {
			URL wsdlURL;
			try
			{
				// For example, base path /app and WSDL name x.wsdl give
				// file:/app/model/wsdls/x.wsdl.
				wsdlURL = new File(new File(configuration.getBasePath(), "model/wsdls/"),
						importedWebserviceDefinition.wsdlFileName()).toURI().toURL();
			}
			catch (MalformedURLException e)
			{
				throw new DravivoRuntimeException("Invalid URL ", e);
			}

			return new Runner<Service>()
			{
				@Override
				protected Service execute() throws Exception
				{
					// Runs under the class loader of the JAX-WS Message class; the QName pairs the
					// definition's namespace with this service name.
					return Service.create(wsdlURL, new QName(importedWebserviceDefinition.namespaceURI(), serviceName));
				}
			}.runUsingClassLoaderOf(Message.class);
		};
	}

	public SSLSocketFactory getCustomSSLSocketFactory()
	{
		Option<SSLSocketFactory> option = importedWebserviceDefinition.customSslSocketFactory();
		// An empty option becomes null, so callers must check for null.
		if (option.isEmpty()) {
			return null;
		}
		return option.get();
	}
}

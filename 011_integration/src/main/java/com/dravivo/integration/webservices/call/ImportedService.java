/*
 * Wraps one imported web service port and lazily builds the JAX-WS Service for it from a WSDL file
 * under the configuration's base path, in model/wsdls/. The first getService call creates the
 * Service inside AccessController.doPrivileged, handing the creation to Runner together with
 * Message.class, and then installs a handler resolver; later calls return the cached instance.
 * Service name, port name and SOAP version are fixed at construction, and the SSL socket factory
 * is fetched from the imported definition on every request.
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

public class ImportedService
{
    private final ImportedWebserviceDefinition importedWebserviceDefinition;
    private final String serviceName;
    private final String portName;
    private final ModelSoapVersion soapVersion;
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
     * Synchronized so the Service is created and given its resolver only once; the configuration
     * is read only on the first call, and later calls ignore their argument.
     */
    public synchronized Service getService(final Configuration configuration)
    {
        if (service == null)
        {
            service = AccessController.doPrivileged(getServicePrivileged(configuration));

            // The resolver builds a fresh handler list for every port it is asked about, adding an
            // MtomHandler only when the definition uses MTOM; otherwise the chain is empty.
            service.setHandlerResolver(new HandlerResolver()
            {
                @Override
                public List<Handler> getHandlerChain(PortInfo portInfo)
                {
                    List<Handler> handlerChain = new ArrayList<Handler>();
                    if (importedWebserviceDefinition.useMtom())
                    {
                        handlerChain.add(new MtomHandler());
                    }

                    return handlerChain;
                }
            });
        }
        return service;
    }

    private PrivilegedAction<Service> getServicePrivileged(final Configuration configuration) {
        return new PrivilegedAction<Service>()
        {
            public Service run()
            {
                URL wsdlLocation;
                try
                {
                    // Resolves basePath/model/wsdls/wsdlFileName to a file URL, so a base path of
                    // /app and a file name of orders.wsdl give file:/app/model/wsdls/orders.wsdl.
                    wsdlLocation = new File(new File(configuration.getBasePath(),
                                                     "model/wsdls/"),
                                            importedWebserviceDefinition.wsdlFileName()).toURI().toURL();
                }
                catch(MalformedURLException e)
                {
                    throw new DravivoRuntimeException("Invalid URL ", e);
                }

                return new Runner<Service>() {

                    @Override
                    protected Service execute() throws Exception
                    {
                        // The QName pairs the definition's namespace URI with this wrapper's
                        // service name, and JAX-WS expects that service to be declared in the
                        // WSDL.
                        return Service.create(wsdlLocation,
                                new QName(importedWebserviceDefinition.namespaceURI(),
                                          serviceName));
                    }

                }.runUsingClassLoaderOf(Message.class);
            }
        };
    }

    public SSLSocketFactory getCustomSSLSocketFactory()
    {
        return importedWebserviceDefinition.customSslSocketFactory();
    }

}

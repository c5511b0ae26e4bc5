/*
 * Declares the web service module's contract: outbound SOAP calls in one current and two
 * deprecated forms, handling of inbound calls and documentation requests for a named published
 * service, and building handler URLs from either configuration or the current request.
 */
package com.dravivo.integration.webservices;

import com.dravivo.core.conf.Configuration;
import com.dravivo.integration.WebserviceException;
import com.dravivo.integration.webservices.call.RequestInfo;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.m2ee.api.IMxRuntimeResponse;
import com.dravivo.systemwideinterfaces.IWebserviceResponse;

import java.io.IOException;
import java.io.InputStream;

public interface WebserviceModule {

    IWebserviceResponse callWebservice(final Configuration configuration, final String location,
            final String soapAction, final RequestInfo requestInfo) throws WebserviceException,
            IOException;

    /**
     * The deprecated overloads take only a location, a SOAP action and a raw body, with no
     * configuration or request info.
     */
    @Deprecated
    IWebserviceResponse callWebservice(final String location, final String soapAction,
            final InputStream inputStream) throws WebserviceException, IOException;

    @Deprecated
    IWebserviceResponse callWebservice(final String location, final String soapAction,
            final String body) throws WebserviceException, IOException;

    void handleWebserviceCall(IMxRuntimeRequest req, IMxRuntimeResponse resp, String wsName);

    void handleWebserviceDocCall(IMxRuntimeRequest req, IMxRuntimeResponse resp, String wsName);

    String getWebserviceHandlerURLFromConfiguration();

    String getWebserviceHandlerURL(IMxRuntimeRequest req);

    String getWebserviceDocHandlerURL(IMxRuntimeRequest req);
}

/*
 * Base for handlers of published web service requests. Subclasses answer requests in
 * processRequest, and the shared helpers build the documentation page URL from the configured
 * application root or the request's Host header, and write a plain message to a response while
 * logging failures.
 */
package com.dravivo.integration.webservices.publish;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.integration.IntegrationConstants;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.m2ee.api.IMxRuntimeResponse;

import java.io.IOException;
import java.io.Writer;

public abstract class WebserviceHandler {

	public static final String CHARSET = "UTF-8";
	public static final String PROTOCOL_SOAP1 = "soap1";

	public abstract void processRequest(IMxRuntimeRequest request,
			IMxRuntimeResponse response, String suffixPath) throws Exception;

	public StringBuilder getWebserviceDocHandlerURL(
			IMxRuntimeRequest request,
			LocalComponent component
			) {
		
		String protocolAndHost = component.configuration().getApplicationRootUrl();
		
		// If the Root URL has not been filled in, the host is retrieved from the request
		if ( protocolAndHost == null || "".equals(protocolAndHost) ) {
			// The Host header carries only host and optional port, so the URL built from it starts
			// without a scheme.
			protocolAndHost = request.getHeader( "Host" );
			ILogNode node = component.core().getLogger(IntegrationConstants.WebServicesLogNodeName());
			node.info( "Host address for WSDL could not be determined, defaulting to HTTP header 'Host'" );
		}
		
		StringBuilder result = new StringBuilder(protocolAndHost);
		if(!protocolAndHost.endsWith("/"))
			result.append("/");
		result.append(IntegrationConstants.WebServiceDocumentationHandler());
		return result;
	}
	
	/**
	 * Logs the exception only when one is passed, then writes the message, flushes and closes the
	 * response writer; an IOException while writing is logged, not thrown.
	 */
	protected void writeMessage(IMxRuntimeResponse response, String message, IOException e, ILogNode logger) {
		Writer w;
		try {
			if ( e != null ) {
				logger.error(message, e);
			}
			w = response.getWriter();
			w.write(message);
			w.flush();
			w.close();
		} catch (IOException ex) {
			logger.error("Could not write webservice message", ex);
		}
	}

}

/*
 * Base for SOAP web service request handlers: subclasses implement handle, and the shared helpers
 * build the documentation URL and write a text response.
 */
package com.dravivo;

import com.dravivo.core.impl.MxRuntimeImpl;
import com.dravivo.integration.IntegrationConstants;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.m2ee.api.IMxRuntimeResponse;

import java.io.IOException;
import java.io.Writer;

public abstract class AbstractWebserviceHandler
{
	public static final String ENCODING = "UTF-8";
	public static final String SOAP_KEY = "soap1";

	public abstract void handle(IMxRuntimeRequest req, IMxRuntimeResponse res,
			String location) throws Exception;

	/**
	 * Builds the application root URL followed by the documentation handler path, adding a slash
	 * between them when the root does not already end in one.
	 */
	public StringBuilder getDocumentationUrl(IMxRuntimeRequest req) {
		String applicationRootUrl = MxRuntimeImpl.getInstance()
				.getConfiguration().getApplicationRootUrl();

	    if (applicationRootUrl == null || "".equals(applicationRootUrl))
	    {
	        // The Host header carries no scheme, so in this fallback the result starts with the
	        // host name itself.
	        applicationRootUrl = req.getHeader("Host");
	        MxRuntimeImpl.getInstance().getLogger(IntegrationConstants.WebServicesLogNodeName())
	                .info("Host address for WSDL could not be determined, defaulting to HTTP header 'Host'");
	    }

	    StringBuilder sb = new StringBuilder(applicationRootUrl);
	    if (!applicationRootUrl.endsWith("/")) {
	      sb.append("/");
	    }
	    sb.append(IntegrationConstants.WebServiceDocumentationHandler());

	    return sb;
	  }

	protected void writeResponse(IMxRuntimeResponse res, String content,
			IOException e) {
		// An IOException while writing is only logged and is not passed on to the caller.
		try {
			// A non-null e is logged with content as its message before content is sent to the
			// client.
			if (e != null) {
				MxRuntimeImpl.getInstance().getLogger(IntegrationConstants.WebServicesLogNodeName()).error(content, e);
			}
			Writer w = res.getWriter();
			w.write(content);
			w.flush();
			w.close();
		} catch (IOException error) {
			MxRuntimeImpl
					.getInstance()
					.getLogger(IntegrationConstants.WebServicesLogNodeName())
					.error("Could not write webservice message", error);
		}
	}
}

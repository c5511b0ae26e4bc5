package com.dravivo.integration.webservices.publish;

import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.m2ee.api.IMxRuntimeResponse;

import java.io.IOException;
import java.io.Writer;

public abstract class WebserviceHandler
{

	/**
	 * Writes message as the response body; when exception is non-null it is also logged first. The
	 * writer is closed afterwards, so nothing more can be written to this response.
	 */
	protected void writeMessage(IMxRuntimeResponse response, String message, IOException exception, ILogNode logger)
	{
		try
		{
			if (exception != null)
			{
				logger.error(message, exception);
			}
			Writer w = response.getWriter();
			w.write(message);
			w.flush();
			w.close();
		}
		catch (IOException e1)
		{
			//try nothing more, we did what we could.
			logger.error("Could not write webservice message", e1);
		}

	}

	/**
	 * path names the requested service; implementations handle the request and write its
	 * response.
	 */
	public abstract void processRequest(IMxRuntimeRequest request, IMxRuntimeResponse response, String path) throws Exception;

}

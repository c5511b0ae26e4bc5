/*
 * Wraps a web service call in a deferred task and hands it to the context's monitor to run with
 * the given runtime.
 */
package com.dravivo;

import com.dravivo.core.component.MxRuntime;
import com.dravivo.integration.model.webservices.ModelVersionedService;
import com.dravivo.m2ee.api.IMxRuntimeResponse;

import org.apache.axiom.om.OMElement;

public final class ServiceRequestMonitor
{
	/**
	 * Set by the private constructor when the static initializer runs, so it holds the single
	 * instance once the class is loaded.
	 */
	public static ServiceRequestMonitor MODULE$;

	public void dispatch(WebServiceContext context, MxRuntime runtime, IMxRuntimeResponse response, WebServiceHandler handler, ModelVersionedService service, OMElement element)
	{
		context.monitor(runtime, new ServiceResponseTask(context, response, handler, service, element));
	}

	private ServiceRequestMonitor()
	{
		MODULE$ = this;
	}

	static
	{
		new ServiceRequestMonitor();
	}
}

/*
 * Packs everything needed to answer one web service request into a no-argument function. When run,
 * it sets the XML content type on the response and then has the handler process the request using
 * the context's monitor context. apply calls applyVoid, which calls apply$mcV$sp, and returns the
 * unit value only to meet the function contract.
 */
package com.dravivo;

import com.dravivo.integration.model.webservices.ModelVersionedService;
import com.dravivo.m2ee.api.IMxRuntimeResponse;

import org.apache.axiom.om.OMElement;

import scala.Serializable;
import scala.runtime.AbstractFunction0$mcV$sp;
import scala.runtime.BoxedUnit;

public final class ServiceResponseTask extends AbstractFunction0$mcV$sp implements Serializable
{
	public static final long serialVersionUID = 0L;
	private final WebServiceContext context;
	private final IMxRuntimeResponse response;
	private final WebServiceHandler handler;
	private final ModelVersionedService service;
	private final OMElement element;

	public ServiceResponseTask(WebServiceContext context, IMxRuntimeResponse response, WebServiceHandler handler, ModelVersionedService service, OMElement element)
	{
		this.context = context;
		this.response = response;
		this.handler = handler;
		this.service = service;
		this.element = element;
	}

	public final void applyVoid()
	{
		apply$mcV$sp();
	}

	public void apply$mcV$sp()
	{
		try
		{
			// The content type is set before the handler runs, so it is in place before any body
			// is written.
			response.setContentType(WebServiceConstants.textXmlContentType);
			handler.processRequest(service, element, context.monitorContext(), response);
		}
		catch (Throwable thrown)
		{
			// Any failure, checked or not, propagates as it is instead of being wrapped, so
			// callers see the handler's own exception type.
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public final BoxedUnit apply()
	{
		applyVoid();
		return BoxedUnit.UNIT;
	}

	// Rethrows any throwable, including checked exceptions, without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to the type parameter is unchecked, so no check happens here; the
		// RuntimeException return type only lets callers write "throw".
		throw (T) thrown;
	}
}

/*
 * Singleton whose executionType always answers WEB_SERVICE; the private constructor reassigns
 * MODULE$ to itself.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.core.IContext;

public final class WebServiceExecutionType
{
	public static WebServiceExecutionType MODULE$ = new WebServiceExecutionType();

	public IContext.ExecutionType executionType()
	{
		return IContext.ExecutionType.WEB_SERVICE;
	}

	private WebServiceExecutionType()
	{
		MODULE$ = this;
	}
}

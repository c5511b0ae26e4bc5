/*
 * Singleton, reached through MODULE$ after class initialization, whose only method always reports
 * the WEB_SERVICE execution type.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.core.IContext;

public final class WebServiceExecution {
	public static WebServiceExecution MODULE$;

	public IContext.ExecutionType getExecutionType() {
		return IContext.ExecutionType.WEB_SERVICE;
	}

	private WebServiceExecution() {
		MODULE$ = this;
	}

	static {
		new WebServiceExecution();
	}
}

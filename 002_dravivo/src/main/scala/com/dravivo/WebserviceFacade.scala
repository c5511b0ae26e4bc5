/*
 * Forwards a named webservice call and its value to WebserviceExecutor unchanged.
 */
package com.dravivo

import com.dravivo.integration.WebserviceException

object WebserviceFacade {
	@throws(classOf[WebserviceException])
	def callWebservice(name: String, value: String) : Unit = {
		WebserviceExecutor.callWebservice(name, value)
	}
}

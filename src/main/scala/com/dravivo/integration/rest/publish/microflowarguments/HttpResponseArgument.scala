/*
 * Creates a new, locally instantiated HttpResponse object on each call to apply and hands it over
 * as an ObjectValue for a microflow parameter.
 */
package com.dravivo.integration.rest.publish.microflowarguments

import com.dravivo.basis.value.ObjectValue
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.constants.SystemModuleConstants._
import com.dravivo.systemwideinterfaces.core.IContext

class HttpResponseArgument(context: IContext, integration: InternalIntegration) {
  def apply: ObjectValue = {
    ObjectValue.of(integration.core.instantiateLocal(context, HTTP_RESPONSE, init = true))
  }
}

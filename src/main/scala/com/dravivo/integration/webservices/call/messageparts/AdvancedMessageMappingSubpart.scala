/*
 * Evaluates one expression against the microflow's context and scope variables and keeps the value
 * in the private result field. Render later writes that value into the header or body at the path
 * given by the mapping's parameter name, using the null value option and the integration's
 * rounding mode. Evaluate must run before render, because until then result is still null.
 */
package com.dravivo.integration.webservices.call.messageparts

import com.dravivo.integration.WebserviceException
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.mapping.Path
import com.dravivo.integration.model.microflows.{ModelWebServiceOperationAdvancedParameterMapping, ModelNullValueOption}
import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.modules.microflowengine.MicroflowException
import com.dravivo.modules.microflowengine.microflow.Microflow
import org.apache.axiom.om.OMElement
import org.apache.axiom.soap.SOAPFactory

import scala.collection.mutable

class AdvancedMessageMappingSubpart(integration: InternalIntegration,
                                    expression: MxExpression,
                                    paramMapping: ModelWebServiceOperationAdvancedParameterMapping,
                                    nullValueOption: ModelNullValueOption,
                                    val namespaces: mutable.Map[String, String]) extends AdvancedMessageSubpart {

  /**
   * Shared between evaluate and render; it stays null until evaluate has succeeded.
   */
  private var result: AnyRef = _

  override def evaluate(microflow: Microflow) {
    try {
      result = expression.evaluate(microflow.getContext, microflow.getScope.getVariables).get
    } catch {
      // Only MicroflowException is wrapped, as a client-side WebserviceException; any other
      // exception propagates unchanged.
      case e: MicroflowException => throw new WebserviceException("Client", "Could not evaluate message part", e)
    }
  }

  override def render(soapFactory: SOAPFactory, headerOrBody: OMElement) {
    // The parameter name is parsed as a full path, which tells setElementValues where the value
    // goes under headerOrBody.
    val path = Path.fromFullPath(paramMapping.getParameterName)
    setElementValues(soapFactory, result, paramMapping, headerOrBody, path, nullValueOption, integration.roundingMode)
  }
}

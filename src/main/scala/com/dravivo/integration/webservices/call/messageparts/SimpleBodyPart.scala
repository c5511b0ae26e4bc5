/*
 * Body part whose render writes the evaluated parameter values as contents of elementName in the
 * SOAP body, using the part encodings and the integration's rounding mode.
 */
package com.dravivo.integration.webservices.call.messageparts

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.microflows.ModelNullValueOption
import org.apache.axiom.om.OMElement
import org.apache.axiom.soap.SOAPFactory

import scala.collection.mutable

class SimpleBodyPart(
  integration: InternalIntegration, parameterMappings: Map[String, SimpleMessageExpression],
  elementName: String, partEncodings: Map[String, String], nullValueOption: ModelNullValueOption,
  namespaces: mutable.Map[String, String]
) extends SimpleMessageRequestPart(parameterMappings, elementName, nullValueOption, namespaces) {
  /**
   * This writes even when no arguments were evaluated, unlike the header part.
   */
  override def render(soapFactory: SOAPFactory, body: OMElement): Unit =
    writeContents(soapFactory, body, elementName, partEncodings, integration.roundingMode)
}

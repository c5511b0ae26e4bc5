/*
 * Header part that writes its evaluated parameter values under elementName in the SOAP header,
 * using the integration's rounding mode.
 */
package com.dravivo.integration.webservices.call.messageparts

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.microflows.ModelNullValueOption
import org.apache.axiom.om.OMElement
import org.apache.axiom.soap.SOAPFactory

import scala.collection.mutable

class SimpleHeaderPart(
  integration: InternalIntegration, parameterMappings: Map[String, SimpleMessageExpression],
  elementName: String, partEncodings: Map[String, String], nullValueOption: ModelNullValueOption,
  namespaces: mutable.Map[String, String]
) extends SimpleMessageRequestPart(parameterMappings, elementName, nullValueOption, namespaces) {
  override def render(soapFactory: SOAPFactory, header: OMElement): Unit = {
    // With no arguments nothing is written, and a header left without children is discarded so the
    // message carries no empty header.
    if (arguments.nonEmpty)
      writeContents(soapFactory, header, elementName, partEncodings, integration.roundingMode)
    else if (!header.getChildren.hasNext)
      header.discard()
  }
}

/*
 * Groups subparts under one element named by elementName. Evaluate passes the microflow to each
 * subpart in list order. Render first finds or creates that element under the header or body, then
 * has each subpart write into it.
 */
package com.dravivo.integration.webservices.call.messageparts

import com.dravivo.integration.mapping.Path
import com.dravivo.integration.xml._
import com.dravivo.modules.microflowengine.microflow.Microflow
import org.apache.axiom.om.OMElement
import org.apache.axiom.soap.SOAPFactory

import scala.collection.mutable

class AdvancedMessagePart(parts: List[AdvancedMessageSubpart], elementName: String, val namespaces: mutable.Map[String, String]) extends MessageRequestPart {
  override def evaluate(microflow: Microflow) {
    parts foreach { part =>
      part.evaluate(microflow)
    }
  }

  override def render(soapFactory: SOAPFactory, headerOrBody: OMElement) {
    val requestElement = XmlUtil.addAndGetElementByPath(Path.fromFullPath(elementName), headerOrBody, soapFactory, namespaces)

    parts foreach { part =>
      // An XML subpart writes into the grouping element only when it is a header; otherwise it
      // writes straight into headerOrBody. Every other subpart writes into the grouping element.
      part match {
        case partAsXMLSubpart: AdvancedMessageXMLSubpart =>
          if (partAsXMLSubpart.isHeader)
            part.render(soapFactory, requestElement)
          else
            part.render(soapFactory, headerOrBody)
        case _ => part.render(soapFactory, requestElement)
      }
    }
  }
}

package com.dravivo.integration.webservices.call.messageparts

import java.util

import com.dravivo.integration.WebserviceException
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.modules.microflowengine.MicroflowUtil
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import javax.xml.stream.XMLStreamException
import org.apache.axiom.om.{OMElement, OMException}
import org.apache.axiom.om.util.AXIOMUtil
import org.apache.axiom.om.xpath.AXIOMXPath
import org.apache.axiom.soap.SOAPFactory

import scala.collection.mutable

case class CustomMessageRequestPart(integration: InternalIntegration, text: String, soapExpressions: util.List[MxExpression]) extends MessageRequestPart {
  val namespaces: mutable.Map[String, String] = mutable.Map[String, String]()
  /**
   * Stays null until evaluate runs. render uses this to detect a missing evaluate call.
   */
  private var evaluatedResult: String = _

  override def evaluate(microflow: Microflow) {
    val parameterValues = MicroflowUtil.translateMicroflowExpressionListToEvaluatedValueArray(microflow.getContext, microflow.getScope.getVariables, soapExpressions)
    // The evaluated expressions fill the placeholders in text, in list order.
    evaluatedResult = MicroflowUtil.formatMessage(text, parameterValues: _*)
  }

  override def render(soapFactory: SOAPFactory, headerOrBody: OMElement) {
    if (evaluatedResult == null) {
      throw new DravivoRuntimeException("Requestpart hasn't been evaluated yet")
    }

    try {
      // If the request part resulted in an empty string, and it's the only message part, end result should be an empty body element.
      // If not, we'd have to add some valid XML containing an empty string to at least result in an empty body element, but when
      // there are multiple elements this could get messy, so don't add anything.
      if (evaluatedResult.isEmpty && !headerOrBody.getChildElements.hasNext) {
        headerOrBody.discard()
      }
      else {
        // The wrapper gives the text a single root, so text with several top-level elements still
        // parses.
        val surroundedWithDummyElement = "<dummy>" + evaluatedResult + "</dummy>"
        val childIterator = extractContents(AXIOMUtil.stringToOM(surroundedWithDummyElement), soapFactory)
        while (childIterator.hasNext) {
          val child = childIterator.next.asInstanceOf[OMElement]
          // Each child is detached through the iterator before it is moved, so the iteration stays
          // valid.
          childIterator.remove()
          headerOrBody.addChild(child)
        }
      }
    }
    catch {
      // Malformed XML in the formatted text is reported as a Client fault.
      case e@(_: XMLStreamException | _: OMException) =>
        throw new WebserviceException("Client", "Error rendering custom message part", e)
    }
  }

  private def extractContents(element: OMElement, soapFactory: SOAPFactory): util.Iterator[_] = {
    // If the text holds a full SOAP envelope for this factory's SOAP namespace, only the Body's
    // children are copied. Otherwise the wrapper's children are copied.
    val xPath = new AXIOMXPath(element, "/dummy/soap:Envelope/soap:Body")
    xPath.addNamespace("soap", soapFactory.getNamespace.getNamespaceURI)
    xPath.selectSingleNode(element) match {
      // Only child elements are returned, so loose text between elements is dropped and the cast
      // in render holds.
      case bodyElement: OMElement => bodyElement.getChildElements
      case _ => element.getChildElements
    }
  }
}

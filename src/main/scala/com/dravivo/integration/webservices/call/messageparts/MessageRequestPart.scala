/*
 * Defines one piece of a SOAP request: evaluate reads what it needs from a running microflow, and
 * render writes it under a header or body element. The shared helpers turn one primitive value
 * into element text or an attribute at a mapped path. Along the way they apply null handling,
 * decimal rounding and date-time formatting, and they use namespaces to resolve prefixes.
 */
package com.dravivo.integration.webservices.call.messageparts

import com.dravivo.basis.value.{DateTimeValue, DecimalValue, PrimitiveValue}
import com.dravivo.integration.WebserviceException
import com.dravivo.integration.exporter.{IsNillable, IsOptional, IsRequired, Optionality}
import com.dravivo.integration.mapping.Path
import com.dravivo.integration.model.microflows.{ModelNullValueOption, ModelWebServiceOperationParameterMapping}
import com.dravivo.integration.util.AutoCloseableUtil.using
import com.dravivo.integration.util.{DravivoValueUtil, NumericFormatter}
import com.dravivo.integration.util.DravivoValueUtil.RichPrimitiveValue
import com.dravivo.integration.xml.{XmlNamespaces, XmlUtil}
import com.dravivo.modules.microflowengine.microflow.Microflow
import org.apache.axiom.om.OMElement
import org.apache.axiom.soap.SOAPFactory

import scala.collection.mutable
import scala.math.BigDecimal.RoundingMode.RoundingMode

trait MessageRequestPart {
  val namespaces: mutable.Map[String, String]

  def evaluate(microflow: Microflow): Unit

  def render(soapFactory: SOAPFactory, element: OMElement): Unit

  protected def setElementValues(soapFactory: SOAPFactory, value: AnyRef, parameterMapping: ModelWebServiceOperationParameterMapping, headerOrBody: OMElement, path: Path, nullValueOption: ModelNullValueOption, roundingMode: RoundingMode): Unit =
    using(PrimitiveValue(value)) {
      // A missing value follows Optionality: an optional one is left out, a nillable one gets an
      // element with xsi:nil="true", and a required one aborts the call.
      case None =>
        Optionality(nullValueOption, parameterMapping.getIsOptional, parameterMapping.getNillable) match {
          case IsOptional => ()
          case IsNillable =>
            val element = XmlUtil.addAndGetElementByPath(path, headerOrBody, soapFactory, namespaces)
            element.addAttribute("nil", "true", soapFactory.createOMNamespace(XmlNamespaces.XSI_2001_SCHEMA_NAMESPACE, "xsi"))
          case IsRequired =>
            throw new WebserviceException(
              "Client",
              s"Calling a webservice with a null parameter is not allowed (${path.fullPath} = null)")
        }

      case Some(primitiveValue) =>
        // Decimals use the mapping's fraction and total digit limits with the given rounding mode,
        // and date-times use the mapping's XML primitive type; any other value is rendered with
        // mkString.
        val text = primitiveValue match {
          case decimalValue: DecimalValue =>
            NumericFormatter.formatDecimal(decimalValue.value,
              parameterMapping.getFractionDigits, parameterMapping.getTotalDigits,
              roundingMode
            )
          case dateTimeValue: DateTimeValue =>
            DravivoValueUtil.formatDateTime(dateTimeValue,
              parameterMapping.getXmlPrimitiveType
            )
          case v => v.mkString
        }

        if (parameterMapping.getIsXmlAttribute)
          addAttributeByPath(path, text, headerOrBody, soapFactory)
        else {
          val element = XmlUtil.addAndGetElementByPath(path, headerOrBody, soapFactory, namespaces)
          element.setText(text)
        }
    }

  /**
   * Example: path a/b/c puts attribute c on element b, which is found or created under child a of
   * currentElement. Path b/c puts c on a child b of currentElement. Only the last three parts are
   * used, and the parent is looked up only among currentElement's direct children, or is
   * currentElement itself for a three-part path.
   */
  private def addAttributeByPath(path: Path, value: String, currentElement: OMElement, soapFactory: SOAPFactory): Unit = {
    // The path is reversed so that index 0 is the attribute name and higher indices move toward
    // the root.
    val pathParts = path.asVector.reverse
    val partsCount = pathParts.length
    val localName = pathParts.head.name.localName
    val leafElementPartOption = if (partsCount >= 2) Some(pathParts(1)) else None
    val parentElementPartOption = if (partsCount >= 3) Some(pathParts(2)) else None

    val leafQName = leafElementPartOption match {
      case Some(leafElementPart) => XmlUtil.getQName(leafElementPart.name, namespaces)
      case None => currentElement.getQName
    }

    val parentElement = parentElementPartOption match {
      case Some(parentElementPart) =>
        val parentQName = XmlUtil.getQName(parentElementPart.name, namespaces)
        // As in XmlUtil.addAndGetElementByPath, the path's first part may name currentElement itself
        // (advanced parts render under the request element).
        Option(currentElement.getFirstChildWithName(parentQName))
          .getOrElse(if (partsCount == 3 && currentElement.getQName.equals(parentQName)) currentElement else null)
      case None => currentElement
    }

    // An existing child of the parent with the leaf name is reused, so several attributes on one
    // element share it instead of creating duplicates.
    val leafElement = Option(parentElement).flatMap(p => Option(p.getFirstChildWithName(leafQName))) match {
      case Some(leaf) => leaf
      case None =>
        // With no matching child, currentElement is reused when it carries the leaf name itself;
        // otherwise a new leaf is created under the parent.
        if (currentElement.getQName.equals(leafQName)) currentElement
        else {
          soapFactory.createOMElement(leafQName, parentElement)
        }
    }

    // The attribute is unqualified: it gets an empty namespace instead of a prefix from
    // namespaces.
    val emptyNamespace = soapFactory.createOMNamespace("", "")
    val attribute = soapFactory.createOMAttribute(localName, emptyNamespace, value)
    leafElement.addAttribute(attribute)
  }
}

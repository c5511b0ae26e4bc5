package com.dravivo.integration.webservices.call.messageparts

import com.dravivo.integration.model.microflows.ModelNullValueOption
import com.dravivo.integration.{WebserviceException, model}
import com.dravivo.integration.util.IteratorUtil._
import com.dravivo.integration.webservices.WebserviceConstants
import com.dravivo.integration.xml.XmlUtil
import com.dravivo.integration.xml.XmlUtil.addAndGetElementByPath
import com.dravivo.integration.xml.OMElementUtil._
import com.dravivo.languages.expressions.ExpressionException
import com.dravivo.modules.microflowengine.microflow.Microflow
import javax.xml.namespace.QName
import org.apache.axiom.om.OMElement
import org.apache.axiom.soap.SOAPFactory

import scala.collection.mutable

abstract class SimpleMessageRequestPart(parameterMappings: Map[String, SimpleMessageExpression], val elementName: String, val nullValueOption: ModelNullValueOption, val namespaces: mutable.Map[String, String]) extends MessageRequestPart {

  protected var arguments: List[(String, AnyRef)] = List()

  override def evaluate(microflow: Microflow) {
    try {
      // Replaces the results of any earlier evaluation; if an expression throws, the previous
      // arguments stay in place.
      arguments = parameterMappings toBreakoutList {
        case (path, value) => (path -> value.expression.evaluate(microflow.getContext, microflow.getScope.getVariables).get())
      }
    } catch {
      // Expression failures are reported as a "Client" fault.
      case e: ExpressionException =>
        throw new WebserviceException("Client", "Could not evaluate message part", e)
    }
  }

  /**
    * Write the contents of the whole part to the SOAP structure
    * @param soapFactory SOAP factory
    * @param headerOrBody Parent node of part
    * @param elementName name of the request element (can be empty for parameter-style)
    * @param partEncodings which encodings to set this is a mapping from the part/attribute name to the type name
    * @param roundingMode Rounding mode for conversions to XML (BigDecimal)
    */
  protected def writeContents(soapFactory: SOAPFactory, headerOrBody: OMElement, elementName: String, partEncodings: Map[String, String], roundingMode: BigDecimal.RoundingMode.RoundingMode) {
    // arguments starts empty and only evaluate fills it, so this fails if evaluate has not run;
    // with no mappings it passes trivially.
    require(arguments.size == parameterMappings.size, "Request part has not been evaluated yet.")

    // An empty elementName (parameter-style) skips the wrapper element and its xsi:type
    // attributes, but the arguments are still written.
    if (!elementName.isEmpty) {
      val qn = XmlUtil.getQName(model.QName(elementName), namespaces)
      val requestElement = soapFactory.createOMElement(qn, headerOrBody)
      for ((partName, partXsdType) <- partEncodings) {
        writePartEncodings(soapFactory, requestElement, com.dravivo.integration.mapping.Path.fromFullPath(partName), model.QName(partXsdType))
      }
    }

    for ((path, value) <- arguments)
      writeArguments(soapFactory, headerOrBody, path, value, roundingMode)
  }

  /**
    * Sets the xsi:type attribute of the element of a part
    */
  protected def writePartEncodings(soapFactory: SOAPFactory, requestElement: OMElement, partName: com.dravivo.integration.mapping.Path, partXsdType: model.QName) {
    // Missing elements along the path are created, so encodings can be set before any values are
    // written.
    val partElement = addAndGetElementByPath(partName, requestElement, soapFactory, namespaces)
    val qName = XmlUtil.getQName(partXsdType, namespaces)
    val typeQName = partElement.findNamespace(qName.getNamespaceURI) match {
      //namespace is already declared, thus has prefix
      case Some(ns) =>
        // The two-argument QName constructor takes (namespaceURI, localPart), so the prefix sits
        // in the URI slot, which is what the type name reads back.
        new QName(ns.getPrefix, qName.getLocalPart)
      //namespace not yet defined, no prefix available
      case None =>
        new QName(partElement.declareNamespace(qName.getNamespaceURI).getPrefix, qName.getLocalPart)
    }

    //set type attribute <element xsi:type="prefix:type"></element> (prefix might be no prefix)
    val xsiPrefix = WebserviceConstants.xmlSchemaInstance.getNamespaceURI
    val xsiNamespaceUri = WebserviceConstants.xmlSchemaInstance.getLocalPart
    // Declared only when not already in scope, so repeated parts do not add duplicate
    // declarations.
    if (partElement.findNamespace(xsiNamespaceUri).isEmpty)
      partElement.declareNamespace(xsiNamespaceUri, xsiPrefix)

    val xsiType = xsiPrefix + ":" + "type"
    val typeName = typeQName.getNamespaceURI + ":" + typeQName.getLocalPart
    partElement.addAttribute(xsiType, typeName)
  }


  private def writeArguments(soapFactory: SOAPFactory, headerOrBody: OMElement, path: String, value: AnyRef, roundingMode: BigDecimal.RoundingMode.RoundingMode) {
    // Paths in arguments come from the keys of parameterMappings, so this lookup finds an entry.
    val parameterMapping = parameterMappings(path).parameterMapping
    setElementValues(soapFactory, value, parameterMapping, headerOrBody, com.dravivo.integration.mapping.Path.fromFullPath(path), nullValueOption, roundingMode)
  }
}

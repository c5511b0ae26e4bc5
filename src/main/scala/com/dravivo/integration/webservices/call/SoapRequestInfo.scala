/*
 * Turns a web service call action and its operation info into the header part and body part of a
 * SOAP request. For each part, the action's request handling type chooses what is built: a simple,
 * advanced, mapping or custom part. Unknown handling types throw. Both parts and all their
 * subparts receive the same mutable namespaces map owned by this object. Construction does all the
 * work, because headerPart and bodyPart are vals evaluated in declaration order.
 */
package com.dravivo.integration.webservices.call

import scala.collection.mutable
import scala.collection.JavaConverters._
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.microflows._
import com.dravivo.integration.model.webservices._
import com.dravivo.integration.webservices.call.messageparts._
import com.dravivo.languages.LanguageParser
import com.dravivo.modules.microflowengine.MicroflowUtil
import com.dravivo.systemwideinterfaces.DravivoRuntimeException

class SoapRequestInfo(val integration: InternalIntegration,
                      val operationInfo: ModelOperationInfo,
                      val webserviceAction: ModelWebServiceCallAction) {
  private val component = integration.component
  /**
   * Must stay declared above headerPart and bodyPart. Scala initializes vals in order, so if it
   * moved below them the parts would be handed a null map during construction.
   */
  val namespaces = mutable.Map[String, String]()

  def serviceName = webserviceAction.getServiceName
  def soapAction = operationInfo.getSoapAction
  def primitiveReturnPath = operationInfo.getPrimitiveReturnPath
  def primitiveReturnType = operationInfo.getPrimitiveReturnType
  /**
   * Built before the body part, so any header work at construction runs first.
   */
  val headerPart = createHeaderPart(this.webserviceAction, operationInfo.getRequestHeaderElementName, operationInfo.getRequestHeaderPartEncoding)
  val bodyPart = createBodyPart(this.webserviceAction, operationInfo.getRequestBodyElementName, operationInfo)

  private def createHeaderPart(webserviceAction: ModelWebServiceCallAction, headerElementName: String, headerPartEncoding: ModelPartEncoding): MessageRequestPart =
    // The handling type decides the part class. A mapping handling is flagged with isHeader =
    // true, and a custom template is expanded into microflow expressions using the integration's
    // component.
    webserviceAction.getRequestHeaderHandling match {
      case simpleRequestHandling: ModelSimpleRequestHandling =>
        createSimpleHeaderPart(simpleRequestHandling, headerElementName, headerPartEncoding)
      case complexRequestHandling: ModelAdvancedRequestHandling =>
        createAdvancedHeaderPart(complexRequestHandling, headerElementName)
      case mappingRequestHandling: ModelMappingRequestHandling =>
        new MappingRequestPart(integration, mappingRequestHandling.getMappingArgumentVariableName, mappingRequestHandling.getMapping, isHeader = true, namespaces)
      case customRequestHandling: ModelCustomRequestHandling =>
        val headerTemplate = customRequestHandling.getTemplate
        val customSoapHeaderParameters = MicroflowUtil.createMicroflowExpressionsFromTemplate(component, headerTemplate)
        new CustomMessageRequestPart(integration, headerTemplate.getText, customSoapHeaderParameters)
      case _ => throw new DravivoRuntimeException("unknown request handling type")
    }

  /**
   * Keeps only checked mappings and parses each argument into an expression keyed by its parameter
   * path. ListMap keeps the order in which the model lists them. If two checked mappings share a
   * path, the later one's expression wins.
   */
  private def getParameterMappings(simpleRequestHandling: ModelSimpleRequestHandling): collection.immutable.ListMap[String, SimpleMessageExpression] = {
    val parameterMappings = for {
      m <- simpleRequestHandling.getParameterMappings.asScala
      if m.getIsChecked
    } yield {
        val expression = LanguageParser.parseMxExpression(component, m.getArgument)

        (m.getParameterPath, new SimpleMessageExpression(expression, m))
      }
    collection.immutable.ListMap(parameterMappings.toSeq: _*)
  }

  private def createSimpleHeaderPart (simpleHandling: ModelSimpleRequestHandling, headerElementName: String, headerPartEncoding: ModelPartEncoding): SimpleHeaderPart = {
    val headerParameterMappings = getParameterMappings(simpleHandling)
    // A null header encoding gives an empty map. Otherwise the map has one entry from the part
    // name to its XSD type, for example "auth" -> "xsd:string".
    new SimpleHeaderPart(integration, headerParameterMappings, headerElementName, Option(headerPartEncoding).map(e => e.getPartName -> e.getPartXsdType).toMap, simpleHandling.getNullValueOption, namespaces)
  }

  private def createAdvancedHeaderPart(complexHandling: ModelAdvancedRequestHandling, headerElementName: String): AdvancedMessagePart = {
    val parts = for {subElement <- complexHandling.getParameterMappings.asScala
                     if subElement.getIsChecked
    } yield {
      // A sub-element that carries a non-empty mapping becomes an XML subpart built from that
      // mapping. Otherwise its argument is parsed as an expression and applied with the handling's
      // null value option.
      if (!subElement.getMapping.isEmpty) {
        new AdvancedMessageXMLSubpart(integration, subElement.getMappingArgumentVariableName, subElement.getMapping, true, namespaces)
      } else {
        val expression = LanguageParser.parseMxExpression(component, subElement.getArgument)
        new AdvancedMessageMappingSubpart(integration, expression, subElement, complexHandling.getNullValueOption, namespaces)
      }
    }

    // Subparts keep the model's order of the checked sub-elements.
    new AdvancedMessagePart(parts.toList, headerElementName, namespaces)
  }

  private def createBodyPart(webserviceAction: ModelWebServiceCallAction, bodyElementName: String, operationInfo: ModelOperationInfo): MessageRequestPart =
    // Same dispatch as for the header, except that mapping handling gets isHeader = false and
    // unknown types throw a plain RuntimeException.
    webserviceAction.getRequestBodyHandling match {
      case simpleRequestHandling: ModelSimpleRequestHandling =>
        createSimpleBodyPart(simpleRequestHandling, bodyElementName, operationInfo)
      case complexRequestHandling: ModelAdvancedRequestHandling =>
        createAdvancedBodyPart(complexRequestHandling, bodyElementName, operationInfo)
      case mappingRequestHandling: ModelMappingRequestHandling =>
        new MappingRequestPart(integration, mappingRequestHandling.getMappingArgumentVariableName, mappingRequestHandling.getMapping, isHeader = false, namespaces)
      case customRequestHandling: ModelCustomRequestHandling =>
        val bodyTemplate = customRequestHandling.getTemplate
        val customSoapBodyParameters = MicroflowUtil.createMicroflowExpressionsFromTemplate(component, bodyTemplate)
        new CustomMessageRequestPart(integration, bodyTemplate.getText, customSoapBodyParameters)
      case _ => throw new RuntimeException("unknown request handling type")
    }

  private def createSimpleBodyPart(simpleHandling: ModelSimpleRequestHandling, bodyElementName: String, operationInfo: ModelOperationInfo) : MessageRequestPart = {
    val parameterMappings = getParameterMappings(simpleHandling)
    val partEncodings =
      // XSD part types are collected only when the operation marks its request body as encoded.
      // For example, parts a:int and b:string give Map("a" -> "int", "b" -> "string"). For a
      // non-encoded body the map is empty, so no types are passed on.
      if (operationInfo.getRequestBodyEncoded())
        (for {
          e <- operationInfo.getRequestBodyPartEncodings.asScala
        } yield (e.getPartName, e.getPartXsdType)).toMap
      else
        Map[String, String]()

    new SimpleBodyPart(integration, parameterMappings, bodyElementName, partEncodings, simpleHandling.getNullValueOption, namespaces)
  }

  private def createAdvancedBodyPart(complexHandling: ModelAdvancedRequestHandling, bodyElementName: String, operationInfo: ModelOperationInfo): AdvancedMessagePart = {
    // Unchecked sub-elements are skipped, so they contribute nothing to the body element.
    val parts = for {subElement <- complexHandling.getParameterMappings.asScala
                     if subElement.getIsChecked
    } yield {
      if (!subElement.getMapping.isEmpty) {
        new AdvancedMessageXMLSubpart(integration, subElement.getMappingArgumentVariableName, subElement.getMapping, true, namespaces)
      } else {
        val expression = LanguageParser.parseMxExpression(component, subElement.getArgument)
        new AdvancedMessageMappingSubpart(integration, expression, subElement, complexHandling.getNullValueOption, namespaces)
      }
    }

    // The body element wraps the subparts in the order the model lists them.
    new AdvancedMessagePart(parts.toList, bodyElementName, namespaces)
  }
}

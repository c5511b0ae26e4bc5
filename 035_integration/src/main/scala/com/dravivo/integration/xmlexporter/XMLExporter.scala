/*
 * Serialises domain objects into an Axiom XML tree by walking a named export mapping from its
 * first root mapping element downward. Inheritance and choice mappings pick the child mapping
 * whose entity best fits each object. Object mappings create elements whose children come from
 * value mappings (child elements, text content or attributes) and nested object mappings (children
 * retrieved by association or microflow). A stack of ancestor objects is pushed and popped around
 * each nested entity mapping so that microflow parameters can address parents by level. Missing
 * objects and values are omitted, marked xsi:nil or rejected, depending on minOccurs, nillability
 * and the null value option.
 */
package com.dravivo.integration.xmlexporter

import java.security.{AccessController, PrivilegedAction}
import java.util

import com.dravivo.core.component.ICore
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.exportmappings.ModelExportMapping
import com.dravivo.integration.model.mappings._
import com.dravivo.integration.model.microflows.ModelNullValueOption
import com.dravivo.integration.model.xmlschemas.ModelXmlPrimitiveType
import com.dravivo.integration.xml.{XmlNamespaces, XmlUtil, XmlValidator, XsdUtil}
import com.dravivo.integration.util.StringUtil._
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import com.dravivo.util.paths.Paths
import org.apache.axiom.om._
import org.apache.commons.lang3.StringUtils

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.language.postfixOps

/**
  * The main XML exporter: Export the given object based on a provided mapping and XML Schema.
  */
class XMLExporter(integration: InternalIntegration, context: IContext, factory: OMFactory) {
  /**
   * Namespace used for every xsi:nil and xsi:type attribute this exporter writes.
   */
  val xsi = factory.createOMNamespace(XmlNamespaces.XSI_2001_SCHEMA_NAMESPACE, "xsi")
  val core: ICore = integration.core

  /**
   * Builds a fresh document, always with LEAVEOUTELEMENT, so optional nillable elements with no
   * value are left out. Validation runs only when requested, after the whole tree is built.
   */
  def export(xmlMappingName: String, objectToExport: IDravivoObject, shouldValidate: Boolean): OMDocument = {
    val document = AccessController.doPrivileged(createOMDocument(factory))
    val exportMapping = integration.getExportMapping(xmlMappingName)
    // Only the first root mapping element is exported; any further root elements are ignored.
    val rootMapping = exportMapping.getRootMappingElements.get(0)
    exportRootDravivoObject(rootMapping, objectToExport, document, ModelNullValueOption.LEAVEOUTELEMENT)
    if (shouldValidate) {
      validate(exportMapping, document.getOMDocumentElement)
    }
    document
  }

  /**
   * Appends into an existing element rather than a new document, and accepts a single object, a
   * java.util.List of objects, or null.
   */
  def export(xmlMappingName: String, objectsToExport: Object, document: OMElement, nullValueOption: ModelNullValueOption) {
    val exportMapping = integration.getExportMapping(xmlMappingName)
    val rootMapping = exportMapping.getRootMappingElements.get(0)
    objectsToExport match {
      case dravivoObject: IDravivoObject => exportRootDravivoObject(rootMapping, dravivoObject, document, nullValueOption)
      // An empty list writes nothing. An item that is not an IDravivoObject, including null, ends
      // in a MatchError.
      case list: util.List[Any] => list.asScala.foreach {
        case dravivoObject: IDravivoObject => exportRootDravivoObject(rootMapping, dravivoObject, document, nullValueOption)
      }
      // A null root goes through the null rules: nothing for an optional root, an xsi:nil element
      // for a nillable one, otherwise an exception.
      case null => handleNullMapping(rootMapping, document, nullValueOption)
      case _ => throw new DravivoRuntimeException(s"Mapping object type '${rootMapping.getEntity}' does not correspond with argument [$objectsToExport]")
    }
  }

  /**
   * Wrapping the factory call in a PrivilegedAction lets doPrivileged run document creation with
   * this code's own permissions.
   */
  private def createOMDocument(factory: OMFactory): PrivilegedAction[OMDocument] = {
    new PrivilegedAction[OMDocument] {
      override def run() = factory.createOMDocument()
    }
  }

  /**
   * The schema contents are looked up from the mapping's XML schema; when none are found,
   * validation is skipped silently.
   */
  private def validate(exportMapping: ModelExportMapping, element: OMElement) {
    val xmlSchemaContentsList = XsdUtil.getXmlSchemaContentsListFromXmlSchema(integration, exportMapping.getXmlSchema)
    if (xmlSchemaContentsList != null) {
      // The element is serialised with toStringWithConsume and the resulting text is validated
      // against the schema contents.
      XmlValidator.doValidate(element.toStringWithConsume, xmlSchemaContentsList)
    }
  }

  /**
   * Each root object starts with an empty ancestor stack. For inheritance and choice roots, no
   * element is written for the root mapping itself; if no child mapping fits the object's entity,
   * nothing is written at all.
   */
  private def exportRootDravivoObject(rootObjectMapping: ModelObjectMappingElement, rootDravivoObject: IDravivoObject, documentElement: OMContainer, nullValueOption: ModelNullValueOption) {
    rootObjectMapping.getElementType match {
      case ModelElementType.INHERITANCE =>
        val childObjectMapping: ModelObjectMappingElement = getBestChildObjectMapping(rootObjectMapping, rootDravivoObject)
        if (childObjectMapping != null) {
          exportDravivoObject(childObjectMapping, rootDravivoObject, new mutable.Stack[IDravivoObject](), documentElement, nullValueOption)
        }

      case ModelElementType.CHOICE =>
        val childObjectMapping: ModelObjectMappingElement = getBestChildObjectMapping(rootObjectMapping, rootDravivoObject)
        if (childObjectMapping != null) {
          exportDravivoObject(childObjectMapping, rootDravivoObject, new mutable.Stack[IDravivoObject](), documentElement, nullValueOption)
        }

      case _ => exportDravivoObject(rootObjectMapping, rootDravivoObject, new mutable.Stack[IDravivoObject](), documentElement, nullValueOption)
    }
  }

  /**
   * The element is created first and then filled, so child value and object mappings always land
   * inside it.
   */
  private def exportDravivoObject(objectMapping: ModelObjectMappingElement, dravivoObject: IDravivoObject, microflowParameters: mutable.Stack[IDravivoObject], parentElement: OMContainer, nullValueOption: ModelNullValueOption) {
    val objectElement = createElement(objectMapping.getPath, parentElement)
    handleChildMappingElements(objectMapping, dravivoObject, microflowParameters, objectElement, nullValueOption)
  }

  /**
   * The path's segment after the last "|" holds the element name, optionally followed by "^" and
   * an xsi type name; splitTakeLast2 yields a null type when there is none.
   */
  private def createElement(path: String, container: OMContainer): OMElement = {
    val qual = path splitTakeLast "|"
    val (elementName, typeName) = qual splitTakeLast2 "^"
    val elementQName = XmlUtil.getQName(elementName)
    val element = factory.createOMElement(elementQName, container)
    if (typeName != null) {
      val typeQName = XmlUtil.getQName(typeName)
      // The type's namespace is declared on the element so its prefix resolves; the namespace URI
      // in the type name is then replaced by that prefix in the xsi:type value.
      if (typeQName.getNamespaceURI != "") {
        element.declareNamespace(typeQName.getNamespaceURI, typeQName.getPrefix)
      }
      element.addAttribute("type", typeName.replace(typeQName.getNamespaceURI, typeQName.getPrefix), xsi)
    }
    element
  }

  /**
   * The two vars track the last value mapping that produced an element, so attribute mappings that
   * follow can attach to that element instead of the parent.
   */
  private def handleChildMappingElements(parentMapping: ModelObjectMappingElement, parentObject: IDravivoObject, microflowParameters: mutable.Stack[IDravivoObject], parentElement: OMElement, nullValueOption: ModelNullValueOption) {
    var prevChildElement: OMElement = null
    var prevChildMapping: ModelValueMappingElement = null

    for (childElement <- parentMapping.getChildren.asScala) {
      childElement match {
        case valueMapping: ModelValueMappingElement =>
          // handleValueMapping returns null for content, attributes and omitted null values, so
          // prevChildElement can be null while prevChildMapping is set.
          val element = handleValueMapping(valueMapping, parentObject, parentElement, prevChildMapping, prevChildElement, nullValueOption)
          // only do this for non-xml attribute values
          if (!valueMapping.getIsXmlAttribute && !valueMapping.getIsContent) {
            prevChildElement = element
            prevChildMapping = valueMapping
          }
        // Nested object mappings do not reset the previous value element, so a later attribute can
        // still reach an element written before them.
        case objectMapping: ModelObjectMappingElement => handleObjectMappingElement(parentObject, microflowParameters, parentElement, objectMapping, nullValueOption)
      }
    }
  }

  /**
   * Rules, traced: minOccurs 0 and not nillable writes nothing; minOccurs 0 and nillable writes
   * nothing under LEAVEOUTELEMENT, otherwise an xsi:nil element; minOccurs 1 and nillable always
   * writes an xsi:nil element; minOccurs 1 and not nillable throws. The result is the created
   * element, or null.
   */
  private def handleNullMapping(mapping: ModelMappingElement, parentElement: OMContainer, nullValueOption: ModelNullValueOption): OMElement = mapping.getElementType match {
    case ModelElementType.CHOICE => handleNullChoiceMapping(mapping.asInstanceOf[ModelObjectMappingElement], nullValueOption)
    case ModelElementType.INHERITANCE => handleNullInheritanceMapping(mapping.asInstanceOf[ModelObjectMappingElement], parentElement, nullValueOption)
    case _ => (mapping.getMinOccurs, mapping.getNillable) match {
      case (0, false) => null
      case (0, true) if nullValueOption == ModelNullValueOption.LEAVEOUTELEMENT => null
      case (_, true) => val element = createElement(mapping.getPath, parentElement)
        // addAttribute returns the attribute, and getOwner yields the element that now carries
        // nil="true".
        element.addAttribute("nil", "true", xsi).getOwner
      // For value mappings, the message also names the domain attribute, to tell apart values
      // sharing one path.
      case _ => val details = mapping match {
        case valueMapping: ModelValueMappingElement => s"${ valueMapping.getPath } attribute: ${ valueMapping.getAttribute }"
        case _ => mapping.getPath
      }
        throw new DravivoRuntimeException(s"Creating XML from an empty object is not allowed when element is neither optional nor nillable (${ details })")
    }
  }

  /**
   * Never writes an element: it returns null when the choice itself is optional. Otherwise it
   * inspects the options. An optional option with no nillable one returns null, as does an
   * optional and nillable mix under LEAVEOUTELEMENT. Any other nillable case is unsupported, and
   * options that are neither optional nor nillable are rejected.
   */
  private def handleNullChoiceMapping(mapping: ModelObjectMappingElement, nullValueOption: ModelNullValueOption) = {
    if (mapping.getMinOccurs == 0) {
      null
    } else {
      val mappingElements = mapping.getChildren.asScala
      val hasOptionalChild = mappingElements.exists(_.getMinOccurs == 0)
      val hasNillableChild = mappingElements.exists(_.getNillable)
      (hasOptionalChild, hasNillableChild) match {
        case (true, false) => null
        case (true, true) if nullValueOption == ModelNullValueOption.LEAVEOUTELEMENT => null
        case (_, true) => throw new DravivoRuntimeException(s"Creating XML from an empty object is not supported when choice option element is nillable (${ mapping.getPath })")
        case _ => throw new DravivoRuntimeException(s"Creating XML from an empty object is not allowed when choice option element is neither optional nor nillable (${ mapping.getPath })")
      }
    }
  }

  /**
   * The first child mapping, chosen because there is no object to match, supplies the path for
   * both the xsi:nil element and the error message.
   */
  private def handleNullInheritanceMapping(mapping: ModelObjectMappingElement, parentElement: OMContainer, nullValueOption: ModelNullValueOption): OMElement = {
    val childObjectMapping = getBestChildObjectMapping(mapping, null)

    (mapping.getMinOccurs, mapping.getNillable) match {
      case (0, false) => null
      case (0, true) if nullValueOption == ModelNullValueOption.LEAVEOUTELEMENT => null
      case (_, true) => val element = createElement(childObjectMapping.getPath, parentElement)
        element.addAttribute("nil", "true", xsi).getOwner
      case _ => throw new DravivoRuntimeException(s"Creating XML from an empty object is not allowed when element is neither optional nor nillable (${ childObjectMapping.getPath })")
    }
  }

  /**
   * Branch order matters: null first, then text content, XML attribute, anyType, binary with
   * expected content types, and finally a plain text element.
   */
  private def handleValueMapping(valueMapping: ModelValueMappingElement, parentObject: IDravivoObject, objectElement: OMElement, previousChildMapping: ModelValueMappingElement, previousChildElement: OMElement, nullValueOption: ModelNullValueOption): OMElement = {
    val value = getValue(parentObject, valueMapping, context)
    if (value == null) {
      handleNullMapping(valueMapping, objectElement, nullValueOption)

    } else if (valueMapping.getIsContent) {
      // Content becomes the text of the parent's own element; returning null keeps it out of the
      // previous-element tracking.
      objectElement.setText(value)
      null

    } else if (valueMapping.getIsXmlAttribute) {
      // The path splits at its last "|" into the owning element's name and the attribute's
      // qualified name; localName is the part of the owner after its last ":".
      val (parentName, qualifiedAttributeName) = valueMapping.getPath splitTakeLast2 "|"
      val localName = parentName splitTakeLast ":"

      val attributeName = XmlUtil.getQName(qualifiedAttributeName)
      // An unqualified attribute gets a null namespace rather than an empty one.
      val namespace = if (attributeName.getNamespaceURI.isNullOrEmpty) null else new Namespace(attributeName.getNamespaceURI, attributeName.getPrefix)

      // When the owner's local name matches that of the previous element-producing value mapping,
      // the attribute belongs to that element. If that element was omitted because its value was
      // null, the attribute is dropped.
      if (previousChildMapping != null && localName == getLocalName(previousChildMapping.getPath)) {
        // add attribute to previous element
        if (previousChildElement != null) {
          previousChildElement.addAttribute(attributeName.getLocalPart, value, namespace)
        }
      } else {
        // add attribute to current parent element
        objectElement.addAttribute(attributeName.getLocalPart, value, namespace)
      }
      null

    } else if (valueMapping.getXmlPrimitiveType == ModelXmlPrimitiveType.ANYTYPE) {
      // anyType values are written as text with xsi:type="xsd:string", so readers see a concrete
      // type.
      val valueElement = createElement(valueMapping.getPath, objectElement)
      valueElement.addAttribute(factory.createOMAttribute("type", xsi, "xsd:string"))
      valueElement.setText(value)
      valueElement

    } else if (valueMapping.getXmlPrimitiveType == ModelXmlPrimitiveType.BINARY
      && StringUtils.isNotEmpty(valueMapping.getExpectedContentTypes)) {

      // Binary values with expected content types get an xmime:contentType attribute, and their
      // text goes into a xop:Include child instead of the element itself.
      val valueElement = createElement(valueMapping.getPath, objectElement)
      val xopElement = factory.createOMElement("Include", XmlNamespaces.XOP_SCHEMA_NAMESPACE, "xop")
      val mimeNamespace = factory.createOMNamespace(XmlNamespaces.XMIME_SCHEMA_NAMESPACE, "xmime")
      val mimeTypeAttribute = factory.createOMAttribute("contentType", mimeNamespace, valueMapping.getExpectedContentTypes)

      valueElement.addAttribute(mimeTypeAttribute)
      xopElement.setText(value)
      valueElement.addChild(xopElement)
      valueElement

    } else {
      val valueElement = createElement(valueMapping.getPath, objectElement)
      valueElement.setText(value)
      valueElement

    }
  }

  /**
   * An empty entity marks a wrapper element whose children read from the same parent object; any
   * other entity means child objects must be retrieved.
   */
  private def handleObjectMappingElement(parentObject: IDravivoObject, microflowParameters: mutable.Stack[IDravivoObject], parentElement: OMContainer, objectMapping: ModelObjectMappingElement, nullValueOption: ModelNullValueOption) {
    if ("" == objectMapping.getEntity) {
      handleEmptyObjectMappingElement(parentObject, microflowParameters, parentElement, objectMapping, nullValueOption)
    } else {
      handleNonEmptyObjectMappingElement(parentObject, microflowParameters, parentElement, objectMapping, nullValueOption)
    }
  }

  /**
   * No object is pushed here, which is why getActualParentLevel skips such mappings when counting
   * levels.
   */
  private def handleEmptyObjectMappingElement(parentObject: IDravivoObject, microflowParameters: mutable.Stack[IDravivoObject], parentElement: OMContainer, objectMapping: ModelObjectMappingElement, nullValueOption: ModelNullValueOption) {
    val emptyElement = createElement(objectMapping.getPath, parentElement)
    handleChildMappingElements(objectMapping, parentObject, microflowParameters, emptyElement, nullValueOption)
    // an element without children is dropped when optional, or marked nil when nillable
    if (emptyElement.getFirstOMChild == null) {
      if (objectMapping.getMinOccurs == 0) {
        emptyElement.discard()
      } else if (objectMapping.getNillable) {
        emptyElement.addAttribute("nil", "true", xsi)
      }
    }
  }

  private def handleNonEmptyObjectMappingElement(parentObject: IDravivoObject, microflowParameters: mutable.Stack[IDravivoObject], parentElement: OMContainer, objectMapping: ModelObjectMappingElement, nullValueOption: ModelNullValueOption) {
    // The parent is pushed before child retrieval, so a microflow parameter at level 1 reads this
    // object; the pop at the end restores the stack for sibling mappings.
    microflowParameters.push(parentObject)
    val childObjects: List[IDravivoObject] = getChildObjects(parentObject, microflowParameters, objectMapping)
    // A null result (a microflow returning neither an object nor a list) and an empty list both
    // fall through to the null rules for this mapping.
    if (childObjects != null && childObjects.nonEmpty) {
      for (childObject <- childObjects) {
        val element = objectMapping.getElementType match {
          case ModelElementType.OBJECT => objectMapping
          // Choice and inheritance resolve per child object, so a list of mixed entities can
          // produce differently named elements; a null match skips that object.
          case ModelElementType.CHOICE => getBestChildObjectMapping(objectMapping, childObject)
          case ModelElementType.INHERITANCE => getBestChildObjectMapping(objectMapping, childObject)
          case other => throw new DravivoRuntimeException(s"Unknown mapping element type ${ objectMapping.getElementType }")
        }
        if (element != null) {
          exportDravivoObject(element, childObject, microflowParameters, parentElement, nullValueOption)
        }
      }
    } else {
      handleNullMapping(objectMapping, parentElement, nullValueOption)
    }
    microflowParameters.pop
  }

  /**
   * Every child of a choice or inheritance mapping must be an object mapping, otherwise an
   * exception is thrown.
   */
  private def getBestChildObjectMapping(objectMapping: ModelObjectMappingElement, dravivoObject: IDravivoObject): ModelObjectMappingElement = {
    val mappingsToCheck = objectMapping.getChildren.asScala.map {
      case mom: ModelObjectMappingElement => mom
      case default => throw new DravivoRuntimeException(s"The mapping of type '${ objectMapping.getElementType }' cannot have attributes.")
    } toList

    if (dravivoObject == null) {
      // Without an object, fall back to the first child mapping
      return mappingsToCheck.head
    }

    val entity = dravivoObject.getMetaObject.getName

    findBestMatchingMapping(mappingsToCheck, entity)
  }

  /**
   * Scans the mappings in order, keeping a mapping when the object's entity is a subclass of its
   * entity and its entity is a subclass of the current best. Example: for a Dog object with
   * mappings Animal then Mammal, Animal becomes best, then Mammal replaces it. Returns null when
   * nothing matches.
   */
  private def findBestMatchingMapping(mappingsToCheck: List[ModelObjectMappingElement], entity: String, bestMappingSoFar: ModelObjectMappingElement = null): ModelObjectMappingElement = mappingsToCheck match {
    case caseMapping :: tail =>
      val caseEntity = caseMapping.getEntity
      val entityIsSubClassOfCaseEntity = core.isSubClassOf(caseEntity, entity)
      val caseEntityIsSubClassOfBestSoFarEntity = bestMappingSoFar == null || core.isSubClassOf(bestMappingSoFar.getEntity, caseEntity)
      val moreSpecializedMappingCandidate = entityIsSubClassOfCaseEntity && caseEntityIsSubClassOfBestSoFarEntity

      if (moreSpecializedMappingCandidate) {
        findBestMatchingMapping(tail, entity, caseMapping)
      } else {
        findBestMatchingMapping(tail, entity, bestMappingSoFar)
      }

    case Nil => bestMappingSoFar
  }

  /**
    * Returns the child objects for the given objectMappingElement, retrieved by association or else by microflow
    */
  private def getChildObjects(parentObject: IDravivoObject, microflowParameters: mutable.Stack[IDravivoObject], objectMappingElement: ModelObjectMappingElement): List[IDravivoObject] = {
    // A mapping with an association follows it from the parent; without one, its microflow
    // supplies the children.
    if (objectMappingElement.getAssociation.isNullOrEmpty) {
      getChildObjectsByMicroflow(microflowParameters, objectMappingElement)

    } else {
      core.retrieveByPath(context, parentObject, objectMappingElement.getAssociation).asScala toList
    }
  }

  private def getChildObjectsByMicroflow(microflowParameters: mutable.Stack[IDravivoObject], objectMappingElement: ModelObjectMappingElement): List[IDravivoObject] = {
    val microflowCall = objectMappingElement.getMappingMicroflowCall
    // Each parameter is named by the text after the last "." in its qualified name and reads the
    // ancestor at adjusted level minus one. mutable.Stack indexes from the top, so level 1 is the
    // most recently pushed object.
    val microflowInputParameters = microflowCall.getParameterMappings.asScala.toList.map { parameterMapping =>
      val actualLevelOfParent = getActualParentLevel(objectMappingElement, parameterMapping)
      val parameterName = StringUtils.substringAfterLast(parameterMapping.getParameter, ".")
      (parameterName, microflowParameters.apply(actualLevelOfParent - 1).asInstanceOf[Object])
    } toMap

    val returnValue = core.execute(context, microflowCall.getMicroflow, false, microflowInputParameters.asJava)

    // Only IDravivoObject items of a returned list are kept; any other result, including null,
    // yields null, which the caller treats as no children.
    returnValue match {
      case dravivoObject: IDravivoObject => List(dravivoObject)
      case list: java.util.List[_] => list.asScala.collect { case mo: IDravivoObject => mo } toList
      case _ => null
    }
  }

  /**
   * Walks up as many mapping containers as the declared level and subtracts one for each
   * empty-entity ancestor, since those push no object. Example: declared level 3 over ancestors
   * with entity, empty, entity gives 2.
   */
  private def getActualParentLevel(objectMappingElement: ModelObjectMappingElement, parameterMapping: ModelMappingMicroflowParameter) = {
    var actualLevelOfParent = parameterMapping.getLevelOfParent
    var parent = objectMappingElement.getContainer match {
      case modelObjectMappingElement: ModelObjectMappingElement => modelObjectMappingElement
      case default => null
    }

    var levelIndex = 0
    while (levelIndex < parameterMapping.getLevelOfParent) {
      if (parent != null && "" == parent.getEntity) actualLevelOfParent -= 1
      if (parent != null) {
        parent = parent.getContainer match {
          case modelObjectMappingElement: ModelObjectMappingElement => modelObjectMappingElement
          case default => null
        }
      }

      levelIndex += 1
    }
    actualLevelOfParent
  }

  /**
   * Parses the path the same way createElement does, so names compare with the element actually
   * created.
   */
  private def getLocalName(path: String) = {
    val qual = path splitTakeLast "|"
    val (elementName, _) = qual splitTakeLast2 "^"
    XmlUtil.getQName(elementName).getLocalPart
  }

  private def getValue(dravivoObject: IDravivoObject, valueMapping: ModelValueMappingElement, context: IContext) = {
    // An empty converter reads the attribute directly; any other value names a converter
    // microflow.
    val attributeName = Paths.getAttributeName(valueMapping.getAttribute)

    if ("" == valueMapping.getConverter) {
      getValueByDravivoObject(dravivoObject, attributeName, valueMapping)
    } else {
      getValueByMicroflow(dravivoObject, attributeName, valueMapping)
    }
  }

  private def getValueByMicroflow(dravivoObject: IDravivoObject, attributeName: String, valueMapping: ModelValueMappingElement) = {
    val microflowParameterTypesByName = core.getInputParameters(valueMapping.getConverter).asScala

    val attributeValue = dravivoObject.getValue(context, attributeName)
    val microflowInputParameters = new util.HashMap[String, Any]
    // The attribute's raw value is passed as the converter's first input parameter in map order;
    // the result is formatted with the integration's rounding mode.
    microflowInputParameters.put(microflowParameterTypesByName.keys.head, attributeValue)
    val microflowResult = core.execute(context, valueMapping.getConverter, false, microflowInputParameters)
    parseValueToString(valueMapping, microflowResult, integration.getRoundingMode)
  }

  private def getValueByDravivoObject(dravivoObject: IDravivoObject, attributeName: String, valueMapping: ModelValueMappingElement) = {
    // The meta primitive decides the conversion: binary members format themselves, while all other
    // types go through the mapping-aware string conversion.
    val primitive = core.getMetaObject(dravivoObject.getType).getMetaPrimitive(attributeName)
    val member = dravivoObject.getMember(context, attributeName)
    if (primitive.getType != PrimitiveType.Binary) {
      parseValueToString(valueMapping, member.getValue(context), integration.getRoundingMode)
    } else {
      // binary attributes are converted by the member itself
      member.parseValueToString(context)
    }
  }
}

/*
 * Exports objects to XML as an Axiom tree. XmlExporter looks up its export mapping by name and
 * exports from the mapping's first root element through an OMExportWriter. Its validate step
 * serialises the tree and checks it against the mapping's schema. The writer keeps a stack of open
 * containers that starts at the given parent or a new document, and each new element becomes a
 * child of the top. It also remembers the last value element, so that a following attribute can
 * land on it. Prefixes come from the shared, mutable namespace map.
 */
package com.dravivo.integration.exporter.xml

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets.UTF_8

import com.dravivo.basis.value.DravivoValue
import com.dravivo.integration.IntegrationConstants.XmlExportLogNodeName
import com.dravivo.integration.exporter.{ExportWriter, ImplicitExporter}
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.mapping.Path
import com.dravivo.integration.model.exportmappings.{ModelExportMapping, ModelExportObjectMappingElement}
import com.dravivo.integration.model.mappings.{ModelMappingElement, ModelObjectMappingElement, ModelValueMappingElement}
import com.dravivo.integration.model.microflows.ModelNullValueOption
import com.dravivo.integration.xml.AxiomImplicits.RichSOAPFactory
import com.dravivo.integration.xml.{XmlNamespaces, XmlUtil, XmlValidator}
import com.dravivo.logging.ILogNode
import com.dravivo.shared.util.stream.StoredByteArrayInputStream
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext
import org.apache.axiom.om.{OMContainer, OMElement, OMFactory}

import scala.collection.mutable

/**
 * Exports with an export mapping to XML, under the given parent element or, without one, as a
 * document. Namespaces get the prefixes of the shared map (URI to prefix), new ones "ns<n>".
 * Validation is against the mapping's XML schema.
 */
class XmlExporter(val integration: InternalIntegration,
                  val context: IContext,
                  mappingName: String,
                  factory: OMFactory,
                  namespaces: mutable.Map[String, String],
                  parent: Option[OMElement],
                  val nullValueOption: ModelNullValueOption = ModelNullValueOption.LEAVEOUTELEMENT) extends ImplicitExporter {

  /**
   * A missing mapping name makes construction itself fail.
   */
  private val mapping: ModelExportMapping = integration.model.exportMappings.getOrElse(mappingName,
    throw new DravivoRuntimeException(s"Export mapping '$mappingName' does not exist"))

  protected val logger: ILogNode = core.getLogger(XmlExportLogNodeName)
  /**
   * Only the first root mapping element is exported.
   */
  protected val rootMapping: ModelExportObjectMappingElement = mapping.rootMappingElements.head
  protected val useBinaryOptimization: Boolean = false
  protected val writer: ExportWriter = new OMExportWriter(factory, namespaces, parent, getPath)

  protected def getPath(element: ModelMappingElement): Path = Path.fromFullPath(element.getXmlPath)

  protected def validate(): Unit =
    // Validation reads the serialised text of the whole tree, and .get rethrows a validation
    // failure.
    XmlValidator.validate(writer.toString, integration.model.xmlSchemaEntries(mapping.getXmlSchema).toVector).get

  def `export`(objectsToExport: Option[DravivoValue]): Unit = exportObject(objectsToExport)
}

/**
 * Writes into an Axiom tree. An XML attribute goes on the value element written just before it
 * when that element has the name of the attribute's parent step, else on the current object.
 */
class OMExportWriter(factory: OMFactory, namespaces: mutable.Map[String, String], parent: Option[OMElement],
                     getPath: ModelMappingElement => Path) extends ExportWriter {
  /**
   * Elements go under the given parent element when there is one, and otherwise under a newly
   * created document.
   */
  private val root: OMContainer = parent.getOrElse(factory.createOMDocument())
  /**
   * The head of the stack is the container that new elements are added to: starting a container or
   * object pushes one, and ending it pops one.
   */
  private var stack: List[OMContainer] = List(root)
  /**
   * Cleared at the start and end of each object, so an attribute never lands on a value element of
   * another object.
   */
  private var lastValue: Option[(Path, OMElement)] = None
  /**
   * The xsi namespace is created only when an xsi:type or xsi:nil attribute is first needed.
   */
  private lazy val xsi = factory.createOMNamespace(XmlNamespaces.XSI_2001_SCHEMA_NAMESPACE, "xsi")

  /**
   * Values and attributes need an element to go on, so this fails while only the document root is
   * open.
   */
  private def current: OMElement = stack.head match {
    case element: OMElement => element
    case _ => throw new DravivoRuntimeException("No element to write a value or attribute on")
  }

  /**
   * A type on the path's last step becomes xsi:type.
   */
  private def element(path: Path): OMElement = {
    // The new element is added straight away as a child of the top of the stack.
    val element = factory.safeCreateOMElement(XmlUtil.getQName(path.name, namespaces), stack.head)
    path.`type`.foreach { t =>
      val typeName = XmlUtil.getQName(t, namespaces)
      // The type's namespace is declared on the element itself so that a prefixed value resolves.
      // For example, prefix tns with local name Address gives xsi:type="tns:Address".
      if (!typeName.getNamespaceURI.isEmpty) element.declareNamespace(typeName.getNamespaceURI, typeName.getPrefix)
      element.addAttribute("type", if (typeName.getPrefix.isEmpty) typeName.getLocalPart else typeName.getPrefix + ":" + typeName.getLocalPart, xsi)
    }
    element
  }

  /**
   * The container's element is pushed, so the objects inside it nest under it.
   */
  def writeStartContainer(path: Path): Unit = stack ::= element(path)

  def writeEndContainer(): Unit = stack = stack.tail

  def writeStartObject(mapping: ModelObjectMappingElement): Unit = {
    stack ::= element(getPath(mapping))
    lastValue = None
  }

  def writeEndObject(mapping: ModelObjectMappingElement): Unit = {
    stack = stack.tail
    lastValue = None
  }

  /**
   * This sets the text of the current object element itself and creates no new element.
   */
  def writeValue(value: String): Unit = current.setText(value)

  /**
   * A value element is added but not pushed, so the elements that follow are its siblings.
   */
  def writeValue(mapping: ModelValueMappingElement, value: String): Unit = {
    val path = getPath(mapping)
    val valueElement = element(path)
    valueElement.setText(value)
    lastValue = Some(path -> valueElement)
  }

  def writeAttribute(mapping: ModelValueMappingElement, value: String): Unit = {
    val path = getPath(mapping)
    // Example: an attribute at path .../Price/currency, written just after a value element named
    // Price, goes onto that Price element.
    val target = lastValue.collect { case (p, e) if p.name.localName == path.parentPath.name.localName => e }.getOrElse(current)
    val name = XmlUtil.getQName(path.name, namespaces)
    // A name with no namespace URI is added with a null namespace, which makes it an unqualified
    // attribute.
    target.addAttribute(name.getLocalPart, value,
      if (name.getNamespaceURI.isEmpty) null else factory.createOMNamespace(name.getNamespaceURI, name.getPrefix))
  }

  /**
   * An anyType value is written as a string.
   */
  def writeAnyTypeValue(mapping: ModelValueMappingElement, value: String): Unit = {
    val path = getPath(mapping)
    val valueElement = element(path)
    // The xsd prefix is declared on the value element, so the "xsd:string" type value resolves
    // within it.
    valueElement.declareNamespace(XmlNamespaces.XSD_SCHEMA_NAMESPACE, "xsd")
    valueElement.addAttribute("type", "xsd:string", xsi)
    valueElement.setText(value)
    lastValue = Some(path -> valueElement)
  }

  /**
   * The binary value goes as text into an xop:Include child.
   */
  def writeAttachment(mapping: ModelValueMappingElement, value: String): Unit = {
    // An attachment does not set lastValue, so an attribute written next goes onto the current
    // object.
    val valueElement = element(getPath(mapping))
    val include = factory.createOMElement("Include", XmlNamespaces.XOP_SCHEMA_NAMESPACE, "xop")
    include.setText(value)
    valueElement.addChild(include)
  }

  /**
   * An empty value is written as an empty element marked xsi:nil="true".
   */
  def writeNull(mapping: ModelMappingElement): Unit = element(getPath(mapping)).addAttribute("nil", "true", xsi)

  /**
   * The whole tree is serialised again on every call, so toInputStream and toString always reflect
   * everything written so far.
   */
  private def bytes: Array[Byte] = {
    val out = new ByteArrayOutputStream()
    root.serialize(out)
    out.toByteArray
  }

  def toInputStream: StoredByteArrayInputStream = StoredByteArrayInputStream(bytes)

  override def toString: String = new String(bytes, UTF_8)

  /**
   * There is nothing to release, because the tree stays in memory and is read by toInputStream.
   */
  def close(): Unit = ()
}

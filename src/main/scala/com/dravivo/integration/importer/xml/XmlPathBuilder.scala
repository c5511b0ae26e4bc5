package com.dravivo.integration.importer.xml

import com.dravivo.integration.mapping.Path
import com.dravivo.integration.model.QName
import com.dravivo.integration.util.StringUtil.RichString
import com.dravivo.integration.util.XmlAttributesUtil.RichXmlAttributes
import com.dravivo.integration.xml.XmlNamespaces
import org.xml.sax.Attributes

import scala.collection.mutable

/**
 * Tracks the path of the element being parsed, one push per start tag and one pop per end tag.
 * defaultTypesByElementPath is keyed by untyped paths and decides whether a pushed step carries a
 * type.
 */
class XmlPathBuilder(defaultTypesByElementPath: mutable.Map[Path, QName]) {
  // Keep track of element hierarchy
  private var currentPath = Path()
  /**
   * pop() restores the map saved by the matching push, so prefixes declared by an element stay
   * visible only within that element.
   */
  private var currentNamespacePrefixes = Map[String, String]()
  private var namespacePrefixStack = List[Map[String, String]]()

  def pop(): Unit = {
    currentPath = currentPath.parentPath
    namespacePrefixStack match {
      case head :: tail =>
        currentNamespacePrefixes = head
        namespacePrefixStack = tail
      case Nil =>
    }
  }

  def toPath: Path = currentPath

  def push(uri: String, name: QName, `type`: Option[QName], attributes: Attributes): XmlPathBuilder = { // We need to keep track of namespace prefixes in order to detect the correct XML type - however prefixes are not
    // preserved by XML parsers, so there could be _more_ prefixes defined in the XML that are not relevant. (Adding too
    // many prefixes could in pathological cases lead to conflicts - e.g. are 'xxx:type' and 'yyy:type', where
    // 'xxx' = 'yyy', the same or different? I.e. we can construct ambiguous cases where there shouldn't be any.)
    // However, saving these too-many prefixes is not dangerous because for this to become a problem there would have
    // to be a namespace collision anyway for the XML that we're parsing. (But at least we could detect the collision
    // further downstream.)
    val namespacePrefixes = currentNamespacePrefixes ++ getNamespacePrefixes(attributes)

    // The data element should be namespace-qualified with the parent's target namespace, but in some WSDLs the data
    // element *|*is*|* already qualified, so this is a sanity check.
    val qualifiedName = uri match {
      case u if u.isNullOrEmpty => name
      case u => expandNamespace(u, name, namespacePrefixes)
    }

    // Avoid specifying types in the mapping that are equivalent to the default xsi:type or xsi:nil: those can safely
    // be ignored. If an element *has* an explicit xsi:type, that type will override the static mapping type so there
    // will never be a conflict. If an element has no xsi:type, it should have the same type as it had the last time
    // (in which case we don't need to mention it) or nil (in which case the last time must have also been nil - and if
    // we mentioned a type for that element it's going to be quite ugly.) If there is a default type mentioned already,
    // that should be overridden with the new default type.
    val defaultChildPath = currentPath.add(qualifiedName, None)
    // Only paths with a known default type get a type. An explicit xsi:type wins; otherwise the
    // default applies, unless the default is "*", which leaves the step untyped.
    val path = defaultTypesByElementPath.get(defaultChildPath) match {
      case Some(defaultType) => `type`.flatMap(getQualifiedType(uri, _, namespacePrefixes)) match {
        case Some(qualifiedType) => currentPath.add(qualifiedName, Some(qualifiedType))
        case None if defaultType != QName("*") => currentPath.add(qualifiedName, Some(defaultType))
        case None => defaultChildPath
      }
      case None => defaultChildPath
    }

    // Assigned only after the new path is built, because the lookup above needs the parent path.
    namespacePrefixStack = currentNamespacePrefixes :: namespacePrefixStack
    currentNamespacePrefixes = namespacePrefixes
    currentPath = path
    this
  }

  /**
   * Returning None drops the type, so the caller falls back to the default type.
   */
  private def getQualifiedType(uri: String, elementType: QName, namespacePrefixes: Map[String, String]): Option[QName] = elementType.namespace match {
    // Some services use xsi:type="SOAP-ENC:string" on literal elements, which then get resolved to the naked
    // namespace URI. Anyhow, xsi:type="xsd:string" is perfectly fine.
    case Some(XmlNamespaces.SOAP_ENCODING) => None
    // Explicit namespace in type? Then expand namespace from prefix.
    case Some(namespace) => Some(expandNamespace(namespace, elementType, namespacePrefixes))
    // Try figuring out an implicit namespace if possible
    case None if !uri.isNullOrEmpty => Some(expandNamespace(uri, elementType, namespacePrefixes))
    // If short of namespace ideas, just use the one we have, nothing else to do about it.
    case None => Some(elementType)
  }

  private def expandNamespace(uri: String, nameWithPrefix: QName, namespacePrefixes: Map[String, String]) =
    // The namespace part of the name is treated as a prefix. If that prefix is declared, its URI
    // is used. If it is not declared or missing, uri is used. Example: "ns1:Order" with ns1 ->
    // "urn:a" gives ("urn:a", "Order").
    nameWithPrefix.namespace.flatMap(namespacePrefixes.get) match {
      case Some(namespace) => QName(Some(namespace), nameWithPrefix.localName)
      case None => QName(Some(uri), nameWithPrefix.localName)
    }

  /**
   * Keeps only the "xmlns:p" declarations, as prefix -> URI.
   */
  private def getNamespacePrefixes(attributes: Attributes) = attributes.collect {
    case (QName(Some("xmlns"), prefix), value) => prefix -> value
  }
}

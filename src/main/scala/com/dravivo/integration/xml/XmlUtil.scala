/*
 * Resolves model paths to Axiom elements under a start element, and maps model qualified names to
 * javax QNames. Namespace prefixes come from a caller-owned mutable map, which gains an entry for
 * each namespace first seen, so all lookups sharing one map agree on prefixes. Path walking folds
 * over the path's parts: it finds, creates or fails on each child in turn, and the first part that
 * can't be resolved is carried to the end as a Left.
 */
package com.dravivo.integration.xml

import javax.xml.namespace.QName

import com.dravivo.integration.mapping.{KnownPaths, Path}
import com.dravivo.integration.model.{QName => ModelQName}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import org.apache.axiom.om.{OMElement, OMFactory}

import scala.collection.mutable
import scala.util.Try

object XmlUtil {
  /**
   * Fixed prefixes for the two reserved XML namespace URIs, used instead of a generated "ns"
   * prefix.
   */
  private val reservedPrefixes = Map(
    XmlNamespaces.XML_NS_URI -> "xml",
    XmlNamespaces.XMLNS_ATTRIBUTE_NS_URI -> "xmlns"
  )

  /**
   * A namespaced name gets the prefix stored for its URI, allocating one if needed; a name without
   * a namespace becomes an unqualified QName with no prefix.
   */
  def getQName(qualifiedName: ModelQName, namespaces: mutable.Map[String, String]): QName = {
    qualifiedName.namespace match {
      case Some(ns) => new QName(ns, qualifiedName.localName, getPrefix(namespaces, ns))
      case None => new QName(qualifiedName.localName)
    }
  }

  /**
   * Mutates the map when the namespace is new, so the call is not side-effect free. Example:
   * values "ns1" and "ns3" give 1 and 3, so lastId is 3 and the new prefix is "ns4"; an empty map
   * yields "ns1".
   */
  private def getPrefix(namespaces: mutable.Map[String, String], namespace: String): String = {
    namespaces.getOrElse(namespace, {
      // Generated prefixes look like "ns<number>"; continue after the highest number in use
      val prefixes = namespaces.values
        .flatMap(name => Try(name.substring(2).toInt).toOption).toList.sorted

      val lastId = prefixes.lastOption.getOrElse(0)
      val prefix = reservedPrefixes.getOrElse(namespace, s"ns${lastId + 1}")
      namespaces += namespace -> prefix
      prefix
    })
  }

  /**
   * Read-only lookup: it never creates elements and returns the first unresolved path part as a
   * Left.
   */
  def getElementByPath(path: Path, currentElement: OMElement, namespaces: mutable.Map[String, String]): Either[Path, OMElement] =
    addAndGetElementByPath(path, currentElement, None, namespaces)

  /**
   * Creating variant: any missing child is built with the factory; a Left here is turned into an
   * exception.
   */
  def addAndGetElementByPath(path: Path, currentElement: OMElement, soapFactory: OMFactory, namespaces: mutable.Map[String, String]): OMElement = {
    addAndGetElementByPath(path, currentElement, Option(soapFactory), namespaces) match {
      case Right(value) => value
      case Left(missingElement) => throw new DravivoRuntimeException(s"Could not find element for path part '$missingElement' on path '$path'")
    }
  }

  private def addAndGetElementByPath(path: Path, currentElement: OMElement, soapFactory: Option[OMFactory], namespaces: mutable.Map[String, String]): Either[Path, OMElement] = {
    val pathParts = path.asVector
    // The fold starts from Left(whole path) when the start element is null.
    pathParts.foldLeft[Either[Path, OMElement]](Option(currentElement).toRight(path))((current: Either[Path, OMElement], pathPart: Path) => {
      // The content marker adds no level, so the current result passes through unchanged.
      if (pathPart.name == KnownPaths.`(content)`) {
        current

      } else {
        current match {
          case Right(newCurrentElement) =>
            val qName: QName = getQName(pathPart.name, namespaces)
            val foundElement = Option(newCurrentElement.getFirstChildWithName(qName)).orElse({
              // Lets a path that begins with the start element's own name match that element
              // itself.
              if (pathPart == pathParts.head && newCurrentElement.getQName == qName) {
                Some(newCurrentElement)

              } else {
                if (soapFactory.isEmpty) {
                  // Without a factory, it falls back to a child with the same local name and no
                  // namespace.
                  Option(newCurrentElement.getFirstChildWithName(new QName(qName.getLocalPart)))
                } else {
                  Some(soapFactory.get.createOMElement(qName, newCurrentElement))
                }
              }
            })
            foundElement.toRight(pathPart)

          // Once a part is missing, the Left is passed through all later parts.
          case missingElement => missingElement
        }
      }
    })
  }
}

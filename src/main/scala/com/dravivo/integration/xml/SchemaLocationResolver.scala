/*
 * Serves XML schema text from an in-memory list, so parsers resolve schema references without
 * fetching them. The list holds the model's entries followed by KnownXmlSchemas, and each lookup
 * takes the first match. SAX entity requests match by system id alone and are returned as
 * InputSource. DOM Level 3 resource requests must match both the system id and the namespace and
 * are returned as LSInput. When nothing matches, null is returned so the parser falls back to its
 * own resolution.
 */
package com.dravivo.integration.xml

import java.io.StringReader

import com.dravivo.integration.model.xmlschemas.ModelXmlSchemaEntry
import com.dravivo.integration.util.StringUtil.RichString
import org.w3c.dom.ls.{LSInput, LSResourceResolver, DOMImplementationLS}
import org.w3c.dom.bootstrap.DOMImplementationRegistry
import org.xml.sax.ext.EntityResolver2
import org.xml.sax.InputSource

class SchemaLocationResolver(xmlSchemaEntries: Iterable[ModelXmlSchemaEntry])
  extends EntityResolver2 with LSResourceResolver {
  private def xmlSchemas = {
    xmlSchemaEntries.view.map(entry => XmlSchema(entry.getLocation.toOption, entry.getTargetNamespace.toOption, entry.getContents)).toVector
  }
  /**
   * Model entries come first, so collectFirst picks them over a known schema at the same location.
   */
  private val xmlSchemasByLocation = xmlSchemas ++ KnownXmlSchemas.schemas
  private val domImplementationLS = DOMImplementationRegistry.newInstance().getDOMImplementation("LS 3.0").asInstanceOf[DOMImplementationLS]
  /**
   * This map is always empty, so getExternalSubset always returns null and no external subset is
   * supplied.
   */
  private val externalSubset = Map.empty[String, InputSource]

  override def getExternalSubset(name: String, baseURI: String): InputSource = {
    externalSubset.get(name).orNull
  }

  override def resolveEntity(publicId: String, systemId: String) = {
    resolveXsdAsInputSource(systemId).orNull
  }

  override def resolveEntity(name: String, publicId: String, baseURI: String, systemId: String) = {
    resolveXsdAsInputSource(systemId).orNull
  }

  /**
   * typeName, publicId and baseURI are ignored; lookup uses only the system id and namespace.
   */
  override def resolveResource(typeName: String, namespaceURI: String, publicId: String, systemId: String, baseURI: String) = {
    resolveXsdAsLSInput(systemId.toOption, namespaceURI.toOption).orNull
  }

  private def resolveXsdAsInputSource(systemId: String): Option[InputSource] = {
    schemaContents(systemId) map { contents =>
      val inputSource = new InputSource(new StringReader(contents))
      // Keeping the system id lets relative includes or imports inside the schema be resolved
      // against it.
      inputSource.setSystemId(systemId)
      inputSource
    }
  }

  private def resolveXsdAsLSInput(systemId: Option[String], namespaceURI: Option[String]): Option[LSInput] = {
    schemaContents(systemId, namespaceURI) map { contents =>
      val lsInput = domImplementationLS.createLSInput()
      lsInput.setStringData(contents)
      systemId foreach lsInput.setSystemId
      lsInput
    }
  }

  private def schemaContents(systemId: String): Option[String] = {
    xmlSchemasByLocation collectFirst {
      // The backticks compare with the parameter instead of binding a new name, so "a.xsd" matches
      // only Some("a.xsd"). Entries without a location never match.
      case XmlSchema(Some(`systemId`), _, contents) =>
        contents
    }
  }

  // Both the location and the target namespace must match, including when either is absent
  private def schemaContents(systemId: Option[String], namespaceURI: Option[String]): Option[String] = {
    xmlSchemasByLocation collectFirst {
      // For example, a request with no system id and namespace Some(ns) matches only a schema that
      // has no location and the target namespace ns.
      case XmlSchema(location, targetNamespace, contents) if systemId == location && namespaceURI == targetNamespace =>
        contents
    }
  }
}

/*
 * Resolves XML entities from schema texts supplied up front, matched by exact system id, so a
 * known location is read from memory instead of being fetched.
 */
package com.dravivo.integration.xmlimporter

import com.dravivo.integration.model.xmlschemas.ModelXmlSchemaContents
import java.util.List
import org.xml.sax.InputSource
import org.xml.sax.ext.EntityResolver2
import java.io.StringReader
import scala.jdk.CollectionConverters._

/** Entity resolver that serves schemas whose contents are already known, keyed by their location */
class SchemaLocationResolver(list: List[ModelXmlSchemaContents]) extends EntityResolver2 {

  /**
   * Built once; when two entries share a location, toMap keeps the later one.
   */
  val contentsByLocation: Map[String, String] =
      list.asScala.map(contents => (contents.getLocation, contents.getContents)).toMap

  override def getExternalSubset(name: String, baseURI: String): InputSource = {
    null
  }

  override def resolveEntity(name: String, publicId: String): InputSource = {
    null
  }

  override def resolveEntity(name: String, publicId: String, baseURI: String, systemId: String): InputSource = {

    // An unknown system id yields null, which tells the parser to resolve it itself.
    contentsByLocation.get(systemId).map(value => {
      val source = new InputSource(new StringReader(value))
      source.setSystemId(systemId)
      source
    }).getOrElse(null)
  }

}

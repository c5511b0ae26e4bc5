/*
 * Models an XML schema document and the schema files it holds: ModelXmlSchema lists its entries,
 * and each ModelXmlSchemaEntry carries one file's target namespace, location and text. Both are
 * built by their companions' apply methods from stored properties read by name. The getters hand
 * the values to Java-style callers, and the entries are passed as a java.util.List view.
 */
package com.dravivo.integration.model.xmlschemas

import java.util.UUID

import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage._

import scala.jdk.CollectionConverters._

/**
 * An XML schema document; its entries are the schema files it holds.
 */
case class ModelXmlSchema(id: UUID,
                          @ModelProperty(name = "Name") name: String,
                          @ModelProperty(name = "QualifiedName") qualifiedName: String,
                          @ModelProperty(name = "Entries", elementType = classOf[ModelXmlSchemaEntry]) entries: IndexedSeq[ModelXmlSchemaEntry],
                          container: LazyContainer)
  extends ModelDocument {
  def getEntries: java.util.List[ModelXmlSchemaEntry] = entries.asJava
}

object ModelXmlSchema {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelXmlSchema =
    new ModelXmlSchema(id, data("Name"), data("QualifiedName"), data("Entries"), container)
}

/**
 * One schema file: its location (as other entries import it), target namespace and contents.
 */
case class ModelXmlSchemaEntry(id: UUID,
                               @ModelProperty(name = "TargetNamespace") targetNamespace: String,
                               @ModelProperty(name = "Location") location: String,
                               @ModelProperty(name = "Contents") contents: String,
                               container: LazyContainer)
  extends ModelElement {
  def getTargetNamespace: String = targetNamespace
  def getLocation: String = location
  /**
   * Contents is the schema file's full text as stored; nothing here parses or checks it.
   */
  def getContents: String = contents
}

object ModelXmlSchemaEntry {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelXmlSchemaEntry =
    new ModelXmlSchemaEntry(id, data("TargetNamespace"), data("Location"), data("Contents"), container)
}

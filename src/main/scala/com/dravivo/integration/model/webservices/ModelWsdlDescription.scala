/*
 * Keeps what a WSDL import stores, its target namespace, its services and its schema entries, as a
 * case class that the companion's apply reads from model storage. The Scala sequences reach
 * Java-style callers as java.util.List views through asJava.
 */
package com.dravivo.integration.model.webservices

import java.util.UUID

import com.dravivo.integration.model.xmlschemas.ModelXmlSchemaEntry
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

import scala.jdk.CollectionConverters._

/**
 * What the import of a WSDL keeps: its target namespace, its services and the schemas of its
 * types.
 */
case class ModelWsdlDescription(id: UUID,
                                @ModelProperty(name = "TargetNamespace") targetNamespace: String,
                                @ModelProperty(name = "Services", elementType = classOf[ModelServiceInfo]) services: IndexedSeq[ModelServiceInfo],
                                @ModelProperty(name = "SchemaEntries", elementType = classOf[ModelXmlSchemaEntry]) schemaEntries: IndexedSeq[ModelXmlSchemaEntry],
                                container: LazyContainer)
  extends ModelElement {
  def getTargetNamespace: String = targetNamespace
  /**
   * asJava wraps the IndexedSeq instead of copying it, and the wrapper does not support add or
   * remove, which throw UnsupportedOperationException.
   */
  def getServices: java.util.List[ModelServiceInfo] = services.asJava
  def getSchemaEntries: java.util.List[ModelXmlSchemaEntry] = schemaEntries.asJava
}

object ModelWsdlDescription {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelWsdlDescription =
    new ModelWsdlDescription(id, data("TargetNamespace"), data("Services"), data("SchemaEntries"), container)
}

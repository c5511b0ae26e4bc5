package com.dravivo.integration.exporter

import com.dravivo.integration.mapping.Path
import com.dravivo.integration.model.mappings.{ModelMappingElement, ModelObjectMappingElement, ModelValueMappingElement}
import com.dravivo.shared.util.stream.StoredByteArrayInputStream

/**
 * Writes what an exporter exports, in the order it is exported: containers around lists, objects
 * with their values nested in them, and nulls.
 */
trait ExportWriter extends AutoCloseable {
  def writeStartContainer(path: Path): Unit

  def writeEndContainer(): Unit

  def writeStartObject(mapping: ModelObjectMappingElement): Unit

  def writeEndObject(mapping: ModelObjectMappingElement): Unit

  /**
   * The content of the current object.
   */
  def writeValue(value: String): Unit

  def writeValue(mapping: ModelValueMappingElement, value: String): Unit

  def writeAttribute(mapping: ModelValueMappingElement, value: String): Unit

  def writeAnyTypeValue(mapping: ModelValueMappingElement, value: String): Unit

  def writeAttachment(mapping: ModelValueMappingElement, value: String): Unit

  def writeNull(mapping: ModelMappingElement): Unit

  /**
   * What has been written so far.
   */
  def toInputStream: StoredByteArrayInputStream
}

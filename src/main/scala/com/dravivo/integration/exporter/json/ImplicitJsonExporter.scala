/*
 * Exports through the JSON paths of a mapping. ImplicitJsonExporter gives the shared exporter a
 * logger, a path taken from each element's JSON path, an empty validate step and a
 * JsonExportWriter. The writer turns the exporter's start, end, value and null calls into Jackson
 * generator events over an in-memory buffer. toInputStream and toString flush that buffer and read
 * it.
 */
package com.dravivo.integration.exporter.json

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets.UTF_8

import com.fasterxml.jackson.core.JsonFactory
import com.dravivo.integration.IntegrationConstants.JsonExportLogNodeName
import com.dravivo.integration.exporter.{ExportWriter, ImplicitExporter}
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.json.JsonPathName
import com.dravivo.integration.mapping.Path
import com.dravivo.integration.model.exportmappings.ModelExportObjectMappingElement
import com.dravivo.integration.model.mappings.{ModelMappingElement, ModelObjectMappingElement, ModelValueMappingElement}
import com.dravivo.integration.model.microflows.ModelNullValueOption
import com.dravivo.integration.model.xmlschemas.ModelXmlPrimitiveType
import com.dravivo.logging.ILogNode
import com.dravivo.shared.util.stream.StoredByteArrayInputStream
import com.dravivo.systemwideinterfaces.core.IContext

/**
 * Exports with the JSON paths of a mapping; there is no JSON validation.
 */
class ImplicitJsonExporter(val integration: InternalIntegration,
                           val context: IContext,
                           val rootMapping: ModelExportObjectMappingElement,
                           val nullValueOption: ModelNullValueOption) extends ImplicitExporter {
  protected val logger: ILogNode = core.getLogger(JsonExportLogNodeName)
  protected val useBinaryOptimization: Boolean = false
  /**
   * The writer gets the same getPath, so its field names come from the same JSON paths the
   * exporter walks.
   */
  protected val writer: ExportWriter = new JsonExportWriter(getPath)

  protected def getPath(element: ModelMappingElement): Path = Path.fromFullPath(element.getJsonPath)

  protected def validate(): Unit = ()
}

/**
 * Each object or value inside a JSON object is named by the last step of its path; numbers and
 * booleans of the mapping are written unquoted.
 */
class JsonExportWriter(getPath: ModelMappingElement => Path) extends ExportWriter {
  private val out = new ByteArrayOutputStream()
  private val generator = new JsonFactory().createGenerator(out)

  /**
   * A field name is written only inside a JSON object, because array elements take no name. The
   * (Empty) path name gives the field name "".
   */
  private def name(path: Path): Unit =
    if (generator.getOutputContext.inObject) generator.writeFieldName(path.name.localName match {
      case JsonPathName.`(Empty)` => ""
      case other => other
    })

  def writeStartContainer(path: Path): Unit = {
    name(path)
    generator.writeStartArray()
  }

  def writeEndContainer(): Unit = generator.writeEndArray()

  def writeStartObject(mapping: ModelObjectMappingElement): Unit = {
    name(getPath(mapping))
    generator.writeStartObject()
  }

  def writeEndObject(mapping: ModelObjectMappingElement): Unit = generator.writeEndObject()

  def writeValue(value: String): Unit = generator.writeString(value)

  /**
   * Number types are written from the string as given, without parsing. Booleans go through
   * toBoolean, so any text other than "true" in any case throws.
   */
  def writeValue(mapping: ModelValueMappingElement, value: String): Unit = {
    name(getPath(mapping))
    mapping.xmlPrimitiveType match {
      case ModelXmlPrimitiveType.INTEGER | ModelXmlPrimitiveType.LONG | ModelXmlPrimitiveType.DECIMAL | ModelXmlPrimitiveType.FLOAT =>
        generator.writeNumber(value)
      case ModelXmlPrimitiveType.BOOLEAN => generator.writeBoolean(value.toBoolean)
      case _ => generator.writeString(value)
    }
  }

  /**
   * Attributes, anyType values and attachments have no JSON form of their own, so each is written
   * as an ordinary named value.
   */
  def writeAttribute(mapping: ModelValueMappingElement, value: String): Unit = writeValue(mapping, value)

  def writeAnyTypeValue(mapping: ModelValueMappingElement, value: String): Unit = writeValue(mapping, value)

  def writeAttachment(mapping: ModelValueMappingElement, value: String): Unit = writeValue(mapping, value)

  def writeNull(mapping: ModelMappingElement): Unit = {
    name(getPath(mapping))
    generator.writeNull()
  }

  /**
   * The flush moves any output still buffered in the generator into out before the bytes are
   * copied.
   */
  def toInputStream: StoredByteArrayInputStream = {
    generator.flush()
    StoredByteArrayInputStream(out.toByteArray)
  }

  /**
   * toString flushes too, so it returns everything written so far, decoded as UTF-8.
   */
  override def toString: String = {
    generator.flush()
    new String(out.toByteArray, UTF_8)
  }

  def close(): Unit = generator.close()
}

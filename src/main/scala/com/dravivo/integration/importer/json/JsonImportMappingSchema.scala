/*
 * Turns an import mapping's root elements into trees of path-keyed schema nodes and finds nodes in
 * them by path. Each object node holds nested object and value nodes. Every stored path has its
 * leading "(Array)|" marker removed, and each lookup path is stripped the same way before it is
 * compared.
 */
package com.dravivo.integration.importer.json

import com.dravivo.integration.json.JsonPathName
import com.dravivo.integration.model.importmappings.ModelImportMapping
import com.dravivo.integration.model.mappings.{
  ModelMappingElement,
  ModelObjectMappingElement,
  ModelValueMappingElement
}

import scala.jdk.CollectionConverters._

sealed trait JsonImportMappingSchema {
  val path: String

  def findByPath(token: String): Option[JsonImportMappingSchema]

  def attributes: Iterable[ValueSchema]

  protected def normalizedPath(givenPath: String): String =
    JsonImportMappingSchema.ignoreArray(givenPath)
}

object JsonImportMappingSchema {

  /**
    * @return top-level ObjectElements
    */
  def apply(mapping: ModelImportMapping): Vector[JsonImportMappingSchema] = {
    // Each root becomes an ObjectSchema whatever its element type; only its children go through
    // the recursive schema match.
    mapping.getRootMappingElements.asScala.view map { m =>
      val elements = m.getChildren.asScala.view map schema

      ObjectSchema(ignoreArray(m.getJsonPath), elements.toVector)
    }
  }.toVector

  /**
   * Any "(Array)|" found anywhere is removed, once the path starts with it: "(Array)|a|(Array)|b"
   * gives "a|b".
   */
  def ignoreArray(jsonPath: String): String = {
    if (jsonPath.startsWith("(Array)|"))
      jsonPath.replace("(Array)|", "")
    else
      jsonPath
  }

  private def schema(
      modelMappingElement: ModelMappingElement
  ): JsonImportMappingSchema = {
    modelMappingElement match {
      case objectMapping: ModelObjectMappingElement =>
        ObjectSchema(
          ignoreArray(objectMapping.getJsonPath),
          objectMapping.getChildren.asScala.view.map(schema).toVector
        )

      case valueMapping: ModelValueMappingElement =>
        ValueSchema(ignoreArray(valueMapping.getJsonPath))
    }
  }
}

final case class ObjectSchema(
    path: String,
    elements: Iterable[JsonImportMappingSchema]
) extends JsonImportMappingSchema {
  override def findByPath(
      fullPath: String
  ): Option[JsonImportMappingSchema] = {
    val tokenPath = this.normalizedPath(fullPath)

    // A node matches a prefix of its own path, so node "a|b" is found by "a".
    if (
      tokenPath == JsonPathName.`(Array)` || this.path.startsWith(
        tokenPath
      )
    ) {
      Some(this)
    } else {
      // The raw path is also tried, so a path whose stripped form loses the prefix can still
      // descend; the first child hit in element order wins.
      if (tokenPath.startsWith(this.path) || fullPath.startsWith(this.path))
        elements
          .map(_.findByPath(fullPath))
          .collectFirst({ case Some(x) => x })
      else
        None
    }
  }

  /**
   * Only direct value children count; nested objects' values are excluded.
   */
  override def attributes: Iterable[ValueSchema] = elements.collect {
    case x: ValueSchema => x
  }
}

object ObjectSchema {
  def apply(
      path: String,
      elements: JsonImportMappingSchema*
  ): ObjectSchema = {
    new ObjectSchema(path, elements)
  }
}

final case class ValueSchema(path: String) extends JsonImportMappingSchema {
  override def findByPath(
      fullPath: String
  ): Option[JsonImportMappingSchema] = {
    val tokenPath = this.normalizedPath(fullPath)

    // Path "a|b" matches lookups "a" and "a|b", but not "a|b|c".
    Option.when(this.path.startsWith(tokenPath))(this)
  }

  override def attributes: Iterable[ValueSchema] = Vector.empty
}

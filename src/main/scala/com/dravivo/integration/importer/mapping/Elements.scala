package com.dravivo.integration.importer.mapping

import com.dravivo.integration.mapping.Path
import com.dravivo.integration.model.mappings.{ModelMappingMicroflowCall, ModelObjectHandlingBackupEnum, ModelObjectHandlingEnum}

/**
 * A value of the import: the attribute it sets (empty for none), whether it is a key of its
 * object, the converter microflow (empty for none) and whether it is the object's text content.
 */
class ValueElement(val path: Path,
                   val mustOccur: Boolean,
                   val attribute: String,
                   val isKey: Boolean,
                   val converter: String,
                   val isContent: Boolean) extends Element

/**
 * An object of the import: its entity, the association to its parent (empty for none), how it is
 * got and, when it is not found, what then. A return type is a root object of the mapping, the
 * objects the import answers.
 */
class ObjectElement(val path: Path,
                    val mustOccur: Boolean,
                    val entity: String,
                    val association: String,
                    val objectHandling: ModelObjectHandlingEnum,
                    val objectHandlingBackup: ModelObjectHandlingBackupEnum,
                    val microflowCall: Option[ModelMappingMicroflowCall],
                    val isReturnType: Boolean) extends Element {
  /**
   * Filled after construction, while the mapping is read.
   */
  var valueElements: Vector[ValueElement] = Vector.empty

  def keys: Vector[ValueElement] = valueElements.filter(_.isKey)

  def contentValueElement: Option[ValueElement] = valueElements.find(_.isContent)

  /**
   * The value element that takes the import's parameter rather than a value of the input.
   */
  def parameterValueElement: Option[ValueElement] =
    valueElements.find(_.path.name == com.dravivo.integration.mapping.KnownPaths.`(parameter)`.name)
}

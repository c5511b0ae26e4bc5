/*
 * Models an import mapping as elements keyed by XML path. A ValueElement ties a value to
 * connectedTo, a key flag and a microflow, and an ObjectElement holds entity, association,
 * microflow parameter mapping and object-handling choices.
 */
package com.dravivo.integration.xmlimporter.mapping

import java.util

import com.google.common.collect.Maps
import com.dravivo.integration.model.importmappings.{ModelObjectHandlingBackupEnum, ModelObjectHandlingEnum}

/**
 * The constructor parameters are not stored as fields here; subclasses expose them as their own
 * vals.
 */
class Element(
    xmlPath: String,
    mustOccur: Boolean) {
}

class ValueElement(
    val xmlPath: String,
    val mustOccur: Boolean,
    val connectedTo: String,
    val isKey: Boolean,
    val microflowName: String
  ) extends Element(xmlPath, mustOccur) {
   }

class ObjectElement(
  val xmlPath: String,
  val mustOccur: Boolean,
  val entityName: String,
  val associationName: String,
  val microflowName: String,
  val microflowParamMapping: util.Map[String, String],
  val objectHandling: ModelObjectHandlingEnum,
  val backupObjectHandling: ModelObjectHandlingBackupEnum
) extends Element(xmlPath, mustOccur) {

  /**
   * Stays null until assigned after construction.
   */
  var contentsValueElement: ValueElement = _
  val keysByXmlPath: util.Map[String, String] = Maps.newHashMap[String, String]
  val valueElementsByXmlPath: util.Map[String, ValueElement] = Maps.newHashMap[String, ValueElement]
}

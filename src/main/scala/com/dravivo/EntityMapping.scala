/*
 * Holds one entity mapping of an import definition: its source and target names, alias, value
 * mappings and object handling settings, plus a mutable link to a parent option and child options
 * keyed by string. The constructor values are read-only, while the string values and child maps
 * start empty and are filled by callers through the map references the getters return.
 */
package com.dravivo

import java.util

import com.dravivo.integration.model.importmappings.{ModelObjectHandlingBackupEnum, ModelObjectHandlingEnum}

class EntityMapping(name: String,
                    enabled: Boolean,
                    sourceName: String,
                    targetName: String,
                    alias: String,
                    valueMappings: util.Map[String, String],
                    handling: ModelObjectHandlingEnum,
                    backupHandling: ModelObjectHandlingBackupEnum) extends ImportItem(name, enabled) {

  /**
   * Stays null until setParentMapping is called.
   */
  private var parentMapping: ImportOption = _
  /**
   * Returned by reference from getStringValues, so callers change it in place.
   */
  private val stringValues: util.Map[String, String] = com.google.common.collect.Maps.newHashMap()
  private val childMappings: util.Map[String, ImportOption] = com.google.common.collect.Maps.newHashMap()

  def getName: String = {
    name
  }

  def isEnabled: Boolean = {
    enabled
  }

  def getSourceName: String = {
    sourceName
  }

  def getTargetName: String = {
    targetName
  }

  def getAlias: String = {
    alias
  }

  def getValueMappings: util.Map[String, String] = {
    valueMappings
  }

  def getHandling: ModelObjectHandlingEnum = {
    handling
  }

  def getBackupHandling: ModelObjectHandlingBackupEnum = {
    backupHandling
  }

  def getParentMapping: ImportOption = {
    parentMapping
  }

  def setParentMapping(mapping: ImportOption): Unit = {
    parentMapping = mapping
  }

  def getStringValues: util.Map[String, String] = {
    stringValues
  }

  def getChildMappings: util.Map[String, ImportOption] = {
    childMappings
  }
}

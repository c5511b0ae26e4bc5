/*
 * Describes one import mapping: its identity, target entity, attribute table and object-handling
 * choices, all fixed at construction. It also holds a settable parent entry and two caches that
 * callers fill. ImportMappingContext.applyMapping reads the mapping cache by input path to find
 * the entry to apply.
 */
package com.dravivo

import com.google.common.collect.Maps
import com.dravivo.integration.model.importmappings.{ModelObjectHandlingBackupEnum, ModelObjectHandlingEnum}

import java.util

class ImportMapping(private val name: String,
                    private val enabled: Boolean,
                    private val entityName: String,
                    private val moduleName: String,
                    private val associationName: String,
                    private val attributeMappings: util.Map[String, String],
                    private val objectHandling: ModelObjectHandlingEnum,
                    private val objectHandlingBackup: ModelObjectHandlingBackupEnum) extends ImportMappingBase(name, enabled) {
	/**
	 * Holds null, as the language default, until setParentMapping is called.
	 */
	private var parentMapping: ImportMappingEntry = _
	private val valueCache = Maps.newHashMap[String,String]()
	/**
	 * The getters return these live maps, not copies, so entries callers put in are seen by every
	 * later reader.
	 */
	private val mappingCache = Maps.newHashMap[String, ImportMappingEntry]()

  def getName: String = this.name
  def isEnabled: Boolean = this.enabled
  def getEntityName: String = this.entityName
  def getModuleName: String = this.moduleName
  def getAssociationName: String = this.associationName
  def getAttributeMappings: util.Map[String, String] = this.attributeMappings
  def getObjectHandling: ModelObjectHandlingEnum = this.objectHandling
  def getObjectHandlingBackup: ModelObjectHandlingBackupEnum = this.objectHandlingBackup

  def getParentMapping: ImportMappingEntry = this.parentMapping
	def setParentMapping(value: ImportMappingEntry) = this.parentMapping = value

  def getValueCache : util.Map[String,String] = this.valueCache
  def getMappingCache : util.Map[String,ImportMappingEntry] = this.mappingCache
}

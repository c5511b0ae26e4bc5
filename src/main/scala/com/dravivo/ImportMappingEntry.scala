/*
 * Immutable mapping entry. When the path is non-empty, ImportMappingContext executes it to compute
 * a value. The optional flag is passed to the base as its enabled flag.
 */
package com.dravivo

class ImportMappingEntry(private val name: String,
												 private val optional: Boolean,
                         private val entryType: String,
                         private val reverse: Boolean,
												 private val path: String) extends ImportMappingBase(name, optional) {
  def getName: String = this.name
  def isOptional: Boolean = this.optional
  def getType: String = this.entryType
  def isReverse: Boolean = this.reverse
  def getPath: String = this.path
}

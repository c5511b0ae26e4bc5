/*
 * Describes one import option by name, enabled flag, source name, required flag and alias, each
 * returned unchanged by its getter.
 */
package com.dravivo

class ImportOption(name: String,
                   enabled: Boolean,
                   sourceName: String,
                   required: Boolean,
                   alias: String) extends ImportItem(name, enabled) {

  def getName: String = {
    name
  }

  def isEnabled: Boolean = {
    enabled
  }

  def getSourceName: String = {
    sourceName
  }

  def isRequired: Boolean = {
    required
  }

  def getAlias: String = {
    alias
  }
}

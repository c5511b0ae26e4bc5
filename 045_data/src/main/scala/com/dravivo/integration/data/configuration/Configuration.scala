/*
 * Extends the shared configuration contract with an optional string lookup by key.
 */
package com.dravivo.integration.data.configuration

trait Configuration extends com.dravivo.configuration.Configuration {
  def getConstantValue(key: String): Option[String]
}

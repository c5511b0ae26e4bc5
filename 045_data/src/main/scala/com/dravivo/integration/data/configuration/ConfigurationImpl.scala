/*
 * Keeps a mutable parameter map seeded with one unrestricted map entry for microflow constants,
 * and reads single constants from that entry by key.
 */
package com.dravivo.integration.data.configuration

import com.dravivo.configuration.{ConfigParam, ConfigTypes, ConfigValue}
import com.dravivo.http.configuration.MapUnrestrictedType
import com.dravivo.integration.model.DravivoValue._
import com.dravivo.logging.ILogNode
import com.dravivo.modelstorage.ComponentModelStore

import scala.collection.mutable

class ConfigurationImpl(val logger: ILogNode, store: ComponentModelStore) extends Configuration {

  private val MicroflowConstantsKey: ConfigParam = ConfigTypes.asParam("MicroflowConstants")

  override val config: mutable.Map[ConfigParam, ConfigValue] = mutable.Map[ConfigParam, ConfigValue](
    MicroflowConstantsKey -> new ConfigValue(MapUnrestrictedType, None.asJava)
  )

  override def getConstantValue(key: String): Option[String] = {
    // The entry's value must be a Scala Map by the time this runs, or the cast throws; erasure
    // means the cast checks only Map, not the key and value types.
    val constants = config(MicroflowConstantsKey).value.asInstanceOf[Map[String, String]]

    constants.get(key).map(x => x.toString)
  }

}

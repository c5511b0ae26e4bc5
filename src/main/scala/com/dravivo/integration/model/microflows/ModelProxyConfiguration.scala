/*
 * Declares a model element holding five string expressions: username, password, host, port and
 * UseConfiguration, each tagged with a ModelProperty name. The companion apply rebuilds the
 * element from ModelData by looking up those same names. The annotation names and the lookup keys
 * must therefore stay identical for stored data to round-trip.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, _}

case class ModelProxyConfiguration(id: UUID,
                                   @ModelProperty(name = "UsernameExpression") usernameExpression: String,
                                   @ModelProperty(name = "PasswordExpression") passwordExpression: String,
                                   @ModelProperty(name = "HostExpression") hostExpression: String,
                                   @ModelProperty(name = "PortExpression") portExpression: String,
                                   @ModelProperty(name = "UseConfigurationExpression")
                                   useConfigurationExpression: String,
                                   container: LazyContainer)
  extends ModelElement

object ModelProxyConfiguration {
  /**
   * Arguments follow the constructor's parameter order. All five values share the type String, so
   * swapping two of them would still compile but store each value in the wrong field.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelProxyConfiguration =
    new ModelProxyConfiguration(
      id,
      data[String]("UsernameExpression"),
      data[String]("PasswordExpression"),
      data[String]("HostExpression"),
      data[String]("PortExpression"),
      data[String]("UseConfigurationExpression"),
      container
    )
}

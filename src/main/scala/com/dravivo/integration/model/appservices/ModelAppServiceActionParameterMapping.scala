/*
 * A model element holding one app service parameter mapping, whose parameter name and argument
 * text are both stored as model properties.
 */
package com.dravivo.integration.model.appservices

import java.util.UUID

import com.dravivo.modelstorage.{ModelElement, ModelElementImpl, ModelProperty}

class ModelAppServiceActionParameterMapping(id: UUID, container: ModelElement) extends ModelElementImpl(id, container)
{
  def this(container: ModelElement) = this(null, container)

  @ModelProperty(name = "Parameter")
  var parameter: String = _

  /**
   * The factory parses this text as an expression, using LanguageParser.
   */
  @ModelProperty(name = "Argument")
  var argument: String = _

  def getParameter: String = parameter

  def getArgument: String = argument

}

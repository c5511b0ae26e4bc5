/*
 * Output method whose only setting is the name of the output variable, read from storage through
 * ModelProperty.
 */
package com.dravivo.integration.model.exportxmlaction

import java.util.UUID

import com.dravivo.modelstorage.{ModelProperty, ModelElement}

class ModelStringExport(id: UUID, container: ModelElement) extends ModelOutputMethod(id, container) {
  def this(container: ModelElement) = this(null, container)

  @ModelProperty(name = "OutputVariableName")
  protected var outputVariableName: String = _

  def getOutputVariableName = { outputVariableName }

}

/*
 * Output method whose only setting is the name of the target document variable, filled from
 * storage by its ModelProperty name.
 */
package com.dravivo.integration.model.exportxmlaction

import java.util.UUID

import com.dravivo.modelstorage.{ModelProperty, ModelElement}

class ModelFileDocumentExport(id: UUID, container: ModelElement) extends ModelOutputMethod(id, container) {
  def this(container: ModelElement) = this(null, container)

  @ModelProperty(name = "TargetDocumentVariableName")
  protected var targetDocumentVariableName: String = _

 def getTargetDocumentVariableName = { targetDocumentVariableName }

}

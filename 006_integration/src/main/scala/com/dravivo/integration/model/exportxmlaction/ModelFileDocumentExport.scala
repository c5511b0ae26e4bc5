package com.dravivo.integration.model.exportxmlaction

import com.dravivo.modelstorage.{ModelProperty, ModelElement}

class ModelFileDocumentExport(container: ModelElement) extends ModelOutputMethod(container) {
  @ModelProperty(name = "TargetDocumentVariableName")
  protected var targetDocumentVariableName: String = _

 /**
  * The type is inferred as String; this returns null until the property is set.
  */
 def getTargetDocumentVariableName = { targetDocumentVariableName }

}

package com.dravivo.integration.model.appservices

import java.util.UUID

import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage._

/**
 * An action of a consumed app service; its qualified name is the service's followed by its own.
 */
case class ModelAppServiceAction(id: UUID,
                                 @ModelProperty(name = "Name") name: String,
                                 @ModelProperty(name = "Microflow") microflow: String,
                                 container: LazyContainer)
  extends ModelElement {
  def getName: String = name
  def getMicroflow: String = microflow
  def getQualifiedName: String = getContainer.asInstanceOf[ModelDocument].getQualifiedName + "." + name
}

object ModelAppServiceAction {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelAppServiceAction =
    new ModelAppServiceAction(id, data("Name"), data("Microflow"), container)
}

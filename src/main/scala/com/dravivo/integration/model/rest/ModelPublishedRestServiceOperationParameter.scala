/*
 * Holds a REST operation parameter's name and data type as model element properties, with getters
 * only; both stay null unless set outside this class.
 */
package com.dravivo.integration.model.rest

import java.util.UUID

import com.dravivo.modelstorage.{ModelElement, ModelElementImpl, ModelProperty}

class ModelPublishedRestServiceOperationParameter(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) {
  @ModelProperty(name = "Name")
  protected var name: String = _

  @ModelProperty(name = "DataType")
  protected var dataType: String = _

  /**
   * Passes a null id to the primary constructor, so ModelElementImpl decides how the id is
   * handled.
   */
  def this(container: ModelElement) {
    this(null, container)
  }

  def getName: String = name

  def getDataType: String = dataType
}

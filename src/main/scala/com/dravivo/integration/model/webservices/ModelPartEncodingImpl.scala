/*
 * Pairs a message part name with its XSD type name as two stored string properties. Both stay null
 * until populated.
 */
package com.dravivo.integration.model.webservices

import com.dravivo.modelstorage.{ModelElement, ModelElementImpl, ModelProperty}
import java.util.UUID

class ModelPartEncodingImpl(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) with ModelPartEncoding {
  def this(container: ModelElement) {
    this(null, container)
  }

  @ModelProperty(name = "PartName")
  protected var partName: String = _
  @ModelProperty(name = "PartXsdType")
  protected var partXsdType: String = _

  override def getPartName: String = this.partName

  override def getPartXsdType: String = this.partXsdType

}

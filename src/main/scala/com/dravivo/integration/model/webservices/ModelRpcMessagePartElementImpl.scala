/*
 * RPC message part holding a part name plus a type name and an element name. All three are
 * strings, null until set, and returned unchanged by their getters.
 */
package com.dravivo.integration.model.webservices

import com.dravivo.modelstorage.{ModelElement, ModelElementImpl, ModelProperty}
import java.util.UUID

class ModelRpcMessagePartElementImpl(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) with ModelRpcMessagePartElement {
  def this(container: ModelElement) {
    this(null, container)
  }

  @ModelProperty(name = "PartName")
  protected var partName: String = _
  @ModelProperty(name = "TypeName")
  protected var typeName: String = _
  @ModelProperty(name = "ElementName")
  protected var elementName: String = _

  override def getPartName: String = this.partName

  override def getTypeName: String = this.typeName

  override def getElementName: String = this.elementName

}

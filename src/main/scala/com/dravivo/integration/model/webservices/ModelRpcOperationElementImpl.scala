/*
 * Named RPC operation element that owns an ordered list of message part elements, exposed
 * read-only through its getter.
 */
package com.dravivo.integration.model.webservices

import com.dravivo.modelstorage.{ModelElement, ModelElementImpl, ModelProperty}
import java.util.{Collections, UUID}

class ModelRpcOperationElementImpl(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) with ModelRpcOperationElement {
  def this(container: ModelElement) {
    this(null, container)
  }

  /**
   * The list is typed to the concrete part class rather than an interface, and its elementType
   * annotation matches.
   */
  @ModelProperty(name = "MessagePartElements", elementType = classOf[ModelRpcMessagePartElementImpl])
  protected var messagePartElements: java.util.List[ModelRpcMessagePartElementImpl] = new java.util.ArrayList()
  @ModelProperty(name = "Name")
  protected var name: String = _

  /**
   * The unmodifiable view keeps callers from changing the list; an operation with no parts returns
   * an empty list.
   */
  override def getMessagePartElements: java.util.List[ModelRpcMessagePartElementImpl] = Collections.unmodifiableList(this.messagePartElements)

  override def getName: String = this.name

}

// Host stand-in: the model element types of the host's model store (see README, "Host stand-in").
package com.dravivo.modelstorage

import java.util.UUID

trait ModelElement {
  def id: UUID

  def container: LazyContainer

  def getId: UUID = id

  def getContainer: ModelElement = if (container == null) null else container.get
}

/** The parent of an element, resolved on use: a parent is built after its children. */
final class LazyContainer(element: => ModelElement) {
  private var resolved: ModelElement = _

  def get: ModelElement = {
    if (resolved == null) resolved = element
    resolved
  }
}

object LazyContainer {
  def apply(element: => ModelElement): LazyContainer = new LazyContainer(element)
}

/** Base of the older model classes, whose properties are fields set by the model loader. */
class ModelElementImpl(val id: UUID, parent: ModelElement) extends ModelElement {
  val container: LazyContainer = LazyContainer(parent)
}

/** The properties of one element, converted to the types of the element's constructor. */
class ModelData(values: Map[String, Any]) {
  def apply[T](name: String): T = values.getOrElse(name, null).asInstanceOf[T]
}

/*
 * Caches objects in an in-memory map keyed by their identifier; create instantiates an entity
 * through core under context and stores it, while lookups and removals skip unknown ids.
 */
package com.dravivo.integration.importer.handlers

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.InternalCore
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}

import scala.collection.mutable

trait ObjectStorerState {
  val core: InternalCore

  val context: Context

  private val state = mutable.Map.empty[IDravivoIdentifier, IDravivoObject]

  /**
   * Storing an object whose id is already present replaces the earlier entry.
   */
  def store(dravivoObject: IDravivoObject): Unit = this.state += dravivoObject.getId -> dravivoObject

  def create(entityName: String): IDravivoObject = {
    val dravivoObject = this.core.instantiate(this.context, entityName)
    this.store(dravivoObject)

    dravivoObject
  }

  def retrieveAll(): Iterable[IDravivoObject] = this.state.values

  def retrieve(id: IDravivoIdentifier): Option[IDravivoObject] = this.state.get(id)

  def retrieve(ids: Iterable[IDravivoIdentifier]): Iterable[IDravivoObject] = ids.flatMap(key => this.state.get(key))

  /**
   * Returns only the objects actually removed; ids not in the map contribute nothing.
   */
  def remove(ids: Iterable[IDravivoIdentifier]) = ids.flatMap(key => this.state.remove(key))
}

/*
 * Abstract model document holding published REST resources, a namespace name and a path, each
 * bound to a named model property; getters expose them, with the resource list given out
 * read-only.
 */
package com.dravivo.integration.model.rest

import java.util.UUID
import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage.{ModelElement, ModelElementImpl, ModelProperty}

abstract class ModelPublishedRestServiceBase(
  id: UUID,
  container: ModelElement)
  extends ModelElementImpl(id, container) with ModelDocument {

  @ModelProperty(name = "Resources", elementType = classOf[ModelPublishedRestResource]) protected var resources: java.util.List[ModelPublishedRestResource] = new java.util.ArrayList[ModelPublishedRestResource]
  @ModelProperty(name = "NamespaceName") protected var namespace: String = _
  @ModelProperty(name = "Path") protected var path: String = _

  /**
   * Passes a null id to the primary constructor.
   */
  def this(container: ModelElement) {
    this(null, container)
  }

  /**
   * Returns a read-only view, so callers cannot add resources, yet they still see later changes
   * that subclasses make to the list.
   */
  def getResources: java.util.List[ModelPublishedRestResource] = java.util.Collections.unmodifiableList(resources)

  def getNamespace: String = namespace

  def getPath: String = path

}

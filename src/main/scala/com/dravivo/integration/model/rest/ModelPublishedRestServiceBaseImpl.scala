/*
 * Shared state for published REST services. It holds name, qualified name, a resource list and a
 * path as model properties, and it is both a model element and a document. Subclasses such as the
 * OData service add their own properties and read these through the getters.
 */
package com.dravivo.integration.model.rest

import com.dravivo.integration.model.integration.{ModelPublishedRestResource, ModelPublishedRestServiceBase}
import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage.{ModelElement, ModelElementImpl, ModelProperty}
import java.util.{Collections, UUID}

abstract class ModelPublishedRestServiceBaseImpl(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) with ModelDocument with ModelPublishedRestServiceBase {
  def this(container: ModelElement) {
    this(null, container)
  }

  /**
   * Name and qualified name are public vars with no getters here, unlike the protected fields
   * below.
   */
  @ModelProperty(name = "Name")
  var name: String = _

  @ModelProperty(name = "QualifiedName")
  var qualifiedName: String = _

  /**
   * Starts as an empty list, so getResources returns an empty view rather than null until
   * resources are added.
   */
  @ModelProperty(name = "Resources", elementType = classOf[ModelPublishedRestResource])
  protected var resources: java.util.List[ModelPublishedRestResource] = new java.util.ArrayList()
  @ModelProperty(name = "Path")
  protected var path: String = _

  /**
   * The unmodifiable view rejects add and remove from callers but still reflects later changes to
   * the backing list.
   */
  override def getResources: java.util.List[ModelPublishedRestResource] = Collections.unmodifiableList(this.resources)

  override def getPath: String = this.path

}

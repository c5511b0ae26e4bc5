/*
 * Holds a consumed application service as a model element: a name, a qualified name, a list of
 * actions, and a location constant with a flag for whether to use it. Each field is tagged with
 * its ModelProperty name, and the last three are read only through getters.
 */
package com.dravivo.integration.model.appservices

import java.util.UUID
import java.util
import com.dravivo.modelstorage.{ModelProperty, ModelElement, ModelElementImpl}
import com.dravivo.model.projects.ModelDocument

class ModelConsumedAppService(id: UUID, container: ModelElement)
    extends ModelElementImpl(id, container) with ModelDocument {

  def this(container: ModelElement) = this(null, container)

  @ModelProperty(name = "Name")
  var name: String = _

  @ModelProperty(name = "QualifiedName")
  var qualifiedName: String = _

  @ModelProperty(name = "Actions", elementType = classOf[ModelAppServiceAction])
  protected var actions: util.List[ModelAppServiceAction] = new util.ArrayList[ModelAppServiceAction]()

  @ModelProperty(name = "UseLocationConstant")
  protected var useLocationConstant: Boolean = false

  @ModelProperty(name = "LocationConstant")
  protected var locationConstant: String = null

  def getActions: util.List[ModelAppServiceAction] = {
    // Returns a read-only view, so callers cannot change the list, yet later changes made inside
    // this class still show through it.
    util.Collections.unmodifiableList(actions)
  }

  def getUseLocationConstant: Boolean = useLocationConstant

  def getLocationConstant: String = locationConstant
}

/*
 * OData form of the published REST service model. It adds three string properties (namespace,
 * service feed, metadata), each bound to a ModelProperty name and returned as stored by its
 * getter. Resources, path, name and qualified name come from the shared base class.
 */
package com.dravivo.integration.model.rest

import com.dravivo.integration.model.integration.ModelPublishedOdataService
import com.dravivo.modelstorage.{ModelElement, ModelProperty}
import java.util.UUID

class ModelPublishedOdataServiceImpl(id: UUID, container: ModelElement) extends com.dravivo.integration.model.rest.ModelPublishedRestServiceBaseImpl(id, container) with ModelPublishedOdataService {
  def this(container: ModelElement) {
    this(null, container)
  }

  /**
   * Each of these strings is null until a value is assigned.
   */
  @ModelProperty(name = "TargetNamespace")
  protected var targetNamespace: String = _
  @ModelProperty(name = "ODataServiceFeed")
  protected var oDataServiceFeed: String = _
  @ModelProperty(name = "ODataMetadata")
  protected var oDataMetadata: String = _

  override def getTargetNamespace: String = this.targetNamespace

  override def getODataServiceFeed: String = this.oDataServiceFeed

  override def getODataMetadata: String = this.oDataMetadata

}

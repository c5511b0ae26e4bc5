/*
 * Stores an imported service's WSDL description and WSDL URL as model properties and exposes them
 * through read-only getters. Identity, container and name come from the document base class.
 */
package com.dravivo.integration.model.webservices

import com.dravivo.modelstorage.{ModelElement, ModelProperty}
import java.util.UUID

class ModelImportedServiceImpl(id: UUID, container: ModelElement) extends com.dravivo.model.projects.ModelDocument(id, container) with ModelImportedService {
  def this(container: ModelElement) {
    this(null, container)
  }

  @ModelProperty(name = "Description")
  protected var description: ModelWsdlDescription = _
  @ModelProperty(name = "WsdlUrl")
  protected var wsdlUrl: String = _

  override def getDescription: ModelWsdlDescription = this.description

  override def getWsdlUrl: String = this.wsdlUrl

  /**
   * The name field is inherited from the document base, not declared here.
   */
  override def getName: String = this.name

}

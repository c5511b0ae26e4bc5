/*
 * Represents a consumed web service document imported from a WSDL, built by the companion's apply
 * from its stored Name, QualifiedName, UseMtom and WsdlDescription properties, with no defaults.
 * The two getters give Java-style access to the MTOM flag and the WSDL description.
 */
package com.dravivo.integration.model.webservices

import java.util.UUID

import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage._

/**
 * A consumed web service document, imported from a WSDL.
 */
case class ModelImportedWebService(id: UUID,
                                   @ModelProperty(name = "Name") name: String,
                                   @ModelProperty(name = "QualifiedName") qualifiedName: String,
                                   @ModelProperty(name = "UseMtom") useMtom: Boolean,
                                   @ModelProperty(name = "WsdlDescription") wsdlDescription: ModelWsdlDescription,
                                   container: LazyContainer)
  extends ModelDocument {
  def getUseMtom: Boolean = useMtom
  def getWsdlDescription: ModelWsdlDescription = wsdlDescription
}

object ModelImportedWebService {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelImportedWebService =
    new ModelImportedWebService(id, data("Name"), data("QualifiedName"), data("UseMtom"), data("WsdlDescription"), container)
}

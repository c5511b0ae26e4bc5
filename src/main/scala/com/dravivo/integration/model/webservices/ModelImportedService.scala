/*
 * Holds an imported service as a model document: a name, a qualified name, a WSDL description kept
 * under the Description property, and the WSDL URL, each in a var tagged with a ModelProperty
 * name.
 */
package com.dravivo.integration.model.webservices

import java.util.UUID

import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage.{ModelElement, ModelElementImpl, ModelProperty}

class ModelImportedService(id: UUID, element: ModelElement) extends ModelElementImpl(id, element) with ModelDocument {
    def this(element: ModelElement) = this(null, element)

    @ModelProperty(name = "Name")
    var name: String = _

    @ModelProperty(name = "QualifiedName")
    var qualifiedName: String = _

    @ModelProperty(name = "Description")
    var description: ModelWsdlDescription = _

    @ModelProperty(name = "WsdlUrl")
    var wsdlUrl: String = _

    /**
     * Plain getters, which return null until the field is assigned.
     */
    def getDescription = description
    def getWsdlUrl = wsdlUrl
}

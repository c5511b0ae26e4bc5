package com.dravivo.integration.model.webservices

import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage.{ModelElement, ModelProperty}

class ModelImportedService(element: ModelElement) extends ModelDocument(element) {
    /**
     * Stored as "Description", not "WsdlDescription" as in ModelImportedComponent.
     */
    @ModelProperty(name = "Description")
    var description: ModelWsdlDescription = _

    @ModelProperty(name = "WsdlUrl")
    var wsdlUrl: String = _

    def getDescription = description
    def getWsdlUrl = wsdlUrl
}

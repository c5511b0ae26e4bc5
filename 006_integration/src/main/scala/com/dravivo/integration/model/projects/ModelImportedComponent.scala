package com.dravivo.integration.model.projects;

import com.dravivo.integration.model.webservices.ModelWsdlDescription
import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage.{ModelElement, ModelProperty}

class ModelImportedComponent(element: ModelElement) extends ModelDocument(element) {
    /**
     * `= _` leaves each field null, or false for the Boolean, until it is assigned.
     */
    @ModelProperty(name = "WsdlDescription")
    var wsdlDescription: ModelWsdlDescription = _

    @ModelProperty(name = "UseLocationConstant")
    var useLocationConstant: Boolean = _

    @ModelProperty(name = "LocationConstant")
    var locationConstant: String = _

    def getWsdlDescription = wsdlDescription
    def getUseLocationConstant = useLocationConstant
    def getLocationConstant = locationConstant
}

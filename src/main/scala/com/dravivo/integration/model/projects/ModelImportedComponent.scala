/*
 * Holds an imported component as a model document: a name, a qualified name, a WSDL description
 * and location-constant settings, each kept in a var tagged with a ModelProperty name. Three of
 * them also have plain getters.
 */
package com.dravivo.integration.model.projects;

import java.util.UUID

import com.dravivo.integration.model.webservices.ModelWsdlDescription
import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage.{ModelElement, ModelElementImpl, ModelProperty}

class ModelImportedComponent(id: UUID, element: ModelElement) extends ModelElementImpl(id, element) with ModelDocument {
    /**
     * The secondary constructor passes null as the id to the primary constructor, for callers that
     * have only the element.
     */
    def this(element: ModelElement) = this(null, element)

    @ModelProperty(name = "Name")
    var name: String = _

    @ModelProperty(name = "QualifiedName")
    var qualifiedName: String = _

    @ModelProperty(name = "WsdlDescription")
    var wsdlDescription: ModelWsdlDescription = _

    /**
     * Defaults to false until assigned, while the String and description fields start as null.
     */
    @ModelProperty(name = "UseLocationConstant")
    var useLocationConstant: Boolean = _

    @ModelProperty(name = "LocationConstant")
    var locationConstant: String = _

    def getWsdlDescription = wsdlDescription
    def getUseLocationConstant = useLocationConstant
    def getLocationConstant = locationConstant
}

package com.dravivo.integration.model.xmlschemas;

import com.dravivo.modelstorage.{ModelElement, ModelProperty}

class ModelXmlSchemaContents(element: ModelElement) extends ModelElement(element) {
    /**
     * SchemaLocationResolver matches this value against the parser's system ID.
     */
    @ModelProperty(name = "Location")
    var location: String = _

    @ModelProperty(name = "Contents")
    var contents: String = _

    def getLocation = location
    def getContents = contents
}

package com.dravivo.integration.model.importmappings

import com.dravivo.modelstorage.ModelElement

/**
 * Shared base for the WSDL and XML schema reference kinds. It adds no fields of its own.
 */
abstract class ModelImportMappingSchemaRef(container: ModelElement) extends ModelElement(container)

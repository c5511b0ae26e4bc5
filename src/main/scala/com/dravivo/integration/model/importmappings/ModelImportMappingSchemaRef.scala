/*
 * Gives the WSDL and XML schema reference classes a shared abstract supertype over
 * ModelElementImpl, adding no members of its own.
 */
package com.dravivo.integration.model.importmappings

import java.util.UUID

import com.dravivo.modelstorage.{ModelElement, ModelElementImpl}

abstract class ModelImportMappingSchemaRef(id: UUID, container: ModelElement) extends ModelElementImpl(id, container)

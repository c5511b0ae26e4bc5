package com.dravivo.integration.model.webservices;

import com.dravivo.modelstorage.ModelElement

/**
 * Adds nothing; it derives from ModelVersionedService, not ModelPublishedServiceBase.
 */
class ModelPublishedNewService(element: ModelElement) extends ModelVersionedService(element)

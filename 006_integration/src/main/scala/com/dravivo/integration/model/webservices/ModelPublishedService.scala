package com.dravivo.integration.model.webservices

import com.dravivo.modelstorage.ModelElement

/**
 * Adds nothing to ModelPublishedServiceBase, just like ModelProvidedService.
 */
class ModelPublishedService(element: ModelElement) extends ModelPublishedServiceBase(element)

package com.dravivo.integration.model.webservices

import com.dravivo.modelstorage.ModelElement

/**
 * Adds nothing; every member comes from ModelPublishedServiceBase.
 */
class ModelProvidedService(element: ModelElement) extends ModelPublishedServiceBase(element)

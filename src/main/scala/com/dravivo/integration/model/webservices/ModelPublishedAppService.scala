package com.dravivo.integration.model.webservices

import java.util.UUID

import com.dravivo.modelstorage.ModelElement

/**
 * A published service that is offered as an app service.
 */
class ModelPublishedAppService(id: UUID, container: ModelElement) extends ModelPublishedServiceBaseImpl(id, container)

package com.dravivo.integration.model.webservices

import com.dravivo.integration.model.integration._
import java.util.{Collections, ArrayList, UUID, List}
import com.dravivo.modelstorage.ModelProperty
import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage.ModelElement

class ModelPublishedServiceBaseImpl(id: UUID, container: ModelElement) extends ModelDocument(id, container) with ModelPublishedServiceBase {
	def this(container: ModelElement) {
		this(null, container)
	}
	
	/**
	 * Initialised empty, so a newly built service returns an empty view, not null.
	 */
	@ModelProperty(name = "VersionedWebServices", elementType = classOf[ModelVersionedService])
	protected var versionedWebServices: List[ModelVersionedService] = new ArrayList[ModelVersionedService]()
	
	/**
	 * The view rejects add and remove; changes must go through versionedWebServices.
	 */
	override def getVersionedWebServices: List[ModelVersionedService] = {
		Collections.unmodifiableList(versionedWebServices)
	}
}

/*
 * A published service stored as a model document. It holds a name, a qualified name and a list of
 * versioned services.
 */
package com.dravivo.integration.model.webservices

import java.util.{Collections, ArrayList, UUID, List}
import com.dravivo.modelstorage.ModelProperty
import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage.{ModelElement, ModelElementImpl}

class ModelPublishedServiceBaseImpl(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) with ModelDocument with ModelPublishedServiceBase {
	def this(container: ModelElement) {
		this(null, container)
	}
	
	/**
	 * Public vars with no getter here, so callers read and write them directly.
	 */
	@ModelProperty(name = "Name")
	var name: String = _

	@ModelProperty(name = "QualifiedName")
	var qualifiedName: String = _

	/**
	 * The field and stored property are named VersionedWebServices, while the getter that reads
	 * them is getVersionedServices.
	 */
	@ModelProperty(name = "VersionedWebServices", elementType = classOf[ModelVersionedService])
	protected var versionedWebServices: List[ModelVersionedService] = new ArrayList[ModelVersionedService]()
	
	/**
	 * Read-only view: add or remove calls on it throw UnsupportedOperationException.
	 */
	override def getVersionedServices: List[ModelVersionedService] = {
		Collections.unmodifiableList(versionedWebServices)
	}
}

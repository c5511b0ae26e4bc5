/*
 * A published REST service stored as a model document. It owns a list of REST resources and holds
 * its path, OData flag, target namespace and OData metadata. Every field is tied to a stored
 * property by @ModelProperty, and getters read the fields directly.
 */
package com.dravivo.integration.model.rest

import com.dravivo.integration.model.integration.{ModelPublishedRestResource, ModelPublishedRestService}
import java.util.{Collections, ArrayList, UUID, List}
import com.dravivo.modelstorage.ModelProperty
import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage.{ModelElement, ModelElementImpl}

class ModelPublishedRestServiceImpl(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) with ModelDocument with ModelPublishedRestService {
	/**
	 * A null id is passed through to ModelElementImpl.
	 */
	def this(container: ModelElement) {
		this(null, container)
	}

	/**
	 * Unlike the protected fields, name and qualifiedName are public vars with no getter here, so
	 * code outside the class can overwrite them directly.
	 */
	@ModelProperty(name = "Name")
	var name: String = _

	@ModelProperty(name = "QualifiedName")
	var qualifiedName: String = _
	
	@ModelProperty(name = "Resources", elementType = classOf[ModelPublishedRestResource])
	protected var resources: List[ModelPublishedRestResource] = new ArrayList[ModelPublishedRestResource]()
	
	@ModelProperty(name = "Path")
	protected var path: String = _

	/**
	 * Reads false until a value is set.
	 */
	@ModelProperty(name = "IsOData")
	protected var isOData: Boolean = _

	@ModelProperty(name = "TargetNamespace")
	protected var targetNamespace: String = _

	@ModelProperty(name = "ODataMetadata")
	protected var oDataMetadata: String = _

	/**
	 * Read-only view: callers cannot add or remove resources through it, but they see any change
	 * made to the field's list.
	 */
	override def getResources: List[ModelPublishedRestResource] = {
		Collections.unmodifiableList(resources)
	}
	
	override def getPath: String = {
		this.path
	}

	override def getIsOData: Boolean = {
		this.isOData
	}

	override def getTargetNamespace: String = {
		this.targetNamespace
	}

	override def getODataMetadata: String = {
		this.oDataMetadata
	}
}

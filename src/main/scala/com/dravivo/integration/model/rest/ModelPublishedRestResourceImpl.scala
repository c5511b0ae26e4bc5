/*
 * A published REST resource as a storage model element: each field is tied to a stored property
 * name by @ModelProperty, and each getter hands that field back. Until a value is assigned, the
 * String fields read null and the Int reads 0. The return-member list is only exposed as a
 * read-only view.
 */
package com.dravivo.integration.model.rest

import com.dravivo.integration.model.integration.ModelPublishedRestResource
import com.dravivo.integration.model.webservices.{ModelDataMember, ModelPublishedResource}
import java.util.{Collections, ArrayList, UUID, List}
import com.dravivo.modelstorage.ModelProperty
import com.dravivo.modelstorage.ModelElementImpl
import com.dravivo.modelstorage.ModelElement

class ModelPublishedRestResourceImpl(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) with ModelPublishedRestResource with ModelPublishedResource {
	/**
	 * Passes a null id to the primary constructor, so ModelElementImpl decides how the id is
	 * handled.
	 */
	def this(container: ModelElement) {
		this(null, container)
	}
	
	@ModelProperty(name = "ReturnMembers", elementType = classOf[ModelDataMember])
	protected var returnMembers: List[ModelDataMember] = new ArrayList[ModelDataMember]()
	
	@ModelProperty(name = "Entity")
	protected var entity: String = _
	
	@ModelProperty(name = "Path")
	protected var path: String = _
	
	/**
	 * Declared with `_`, so it reads 0 until a value is set.
	 */
	@ModelProperty(name = "ResponseLimit")
	protected var responseLimit: Int = _
	
	/**
	 * Returns a view rather than a copy: calling add on it throws UnsupportedOperationException,
	 * but later changes to the field's list still show through.
	 */
	override def getReturnMembers: List[ModelDataMember] = {
		Collections.unmodifiableList(returnMembers)
	}
	
	override def getEntity: String = {
		this.entity
	}
	
	override def getPath: String = {
		this.path
	}
	
	override def getResponseLimit: Int = {
		this.responseLimit
	}
}

/*
 * A data member that points to an association and nests further data members beneath it, building
 * a tree of members. The element name and the key and writable flags come from
 * ModelDataMemberImpl.
 */
package com.dravivo.integration.model.webservices

import java.util.{Collections, ArrayList, UUID, List}
import com.dravivo.modelstorage.ModelProperty
import com.dravivo.modelstorage.ModelElement

class ModelDataAssociationImpl(id: UUID, container: ModelElement) extends ModelDataMemberImpl(id, container) with ModelDataAssociation {
	def this(container: ModelElement) {
		this(null, container)
	}
	
	/**
	 * Child members may themselves be associations, which is how the tree gains depth.
	 */
	@ModelProperty(name = "ChildMembers", elementType = classOf[ModelDataMember])
	protected var childMembers: List[ModelDataMember] = new ArrayList[ModelDataMember]();

	@ModelProperty(name = "Association")
	protected var association: String = _
	
	@ModelProperty(name = "ObjectElementName")
	protected var objectElementName: String = _
	
	override def getChildMembers: List[ModelDataMember] = {
		Collections.unmodifiableList(childMembers)
	}
	
	/**
	 * Stored under "Entity" but exposed only through the entity method below, not through an
	 * overridden getter.
	 */
	@ModelProperty(name = "Entity")
	protected var entityName: String = _

	/**
	 * Reads null until the property is set.
	 */
	def entity: String = entityName

	override def getAssociation: String = {
		this.association
	}
	
	override def getObjectElementName: String = {
		this.objectElementName
	}
}

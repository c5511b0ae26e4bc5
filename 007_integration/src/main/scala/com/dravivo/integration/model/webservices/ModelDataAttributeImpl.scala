package com.dravivo.integration.model.webservices

import java.util.{UUID}
import com.dravivo.modelstorage.ModelProperty
import com.dravivo.modelstorage.ModelElement

/**
 * A leaf member: it holds an attribute but no child members, unlike ModelDataAssociationImpl.
 */
class ModelDataAttributeImpl(id: UUID, container: ModelElement) extends ModelDataMemberImpl(id, container) with ModelDataAttribute {
	def this(container: ModelElement) {
		this(null, container)
	}

	@ModelProperty(name = "Attribute")
	protected var attribute: String = _
	
	override def getAttribute: String = {
		this.attribute
	}
}

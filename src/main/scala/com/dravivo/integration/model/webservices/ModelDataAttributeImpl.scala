/*
 * A data member bound to a single attribute, which adds filterable and sortable flags to the base
 * member properties.
 */
package com.dravivo.integration.model.webservices

import java.util.{UUID}
import com.dravivo.modelstorage.ModelProperty
import com.dravivo.modelstorage.ModelElement

class ModelDataAttributeImpl(id: UUID, container: ModelElement) extends ModelDataMemberImpl(id, container) with ModelDataAttribute {
	def this(container: ModelElement) {
		this(null, container)
	}

	@ModelProperty(name = "Attribute")
	protected var attribute: String = _
	
	/**
	 * Both flags default to false. They are read through filterable and sortable rather than
	 * through getters.
	 */
	@ModelProperty(name = "Filterable")
	protected var filterableMember: Boolean = _

	@ModelProperty(name = "Sortable")
	protected var sortableMember: Boolean = _

	def filterable: Boolean = filterableMember

	def sortable: Boolean = sortableMember

	override def getAttribute: String = {
		this.attribute
	}
}

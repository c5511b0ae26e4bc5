/*
 * Abstract base shared by the attribute and association members. It holds the element name and the
 * optional, nillable, key and writable flags.
 */
package com.dravivo.integration.model.webservices

import java.util.{UUID}
import com.dravivo.modelstorage.ModelProperty
import com.dravivo.modelstorage.ModelElementImpl
import com.dravivo.modelstorage.ModelElement

abstract class ModelDataMemberImpl(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) with ModelDataMember {
	def this(container: ModelElement) {
		// The id is passed as null to ModelElementImpl.
		this(null, container)
	}
	
	@ModelProperty(name = "ElementName")
	protected var elementName: String = _

	@ModelProperty(name = "IsOptional")
	protected var isOptional: Boolean = _
	
	@ModelProperty(name = "IsNillable")
	protected var isNillable: Boolean = _
	
	/**
	 * Every Boolean here reads false until set. Key and writable are exposed as isKey and
	 * isWritable, not as overridden getters.
	 */
	@ModelProperty(name = "IsKey")
	protected var keyMember: Boolean = _

	@ModelProperty(name = "IsWritable")
	protected var writableMember: Boolean = _

	def isKey: Boolean = keyMember

	def isWritable: Boolean = writableMember

	override def getElementName: String = {
		this.elementName
	}

	override def getIsOptional: Boolean = {
		this.isOptional
	}

	override def getIsNillable: Boolean = {
		this.isNillable
	}
}

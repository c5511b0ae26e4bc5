/*
 * One parameter of a published operation: the data members it carries, the microflow parameter it
 * maps to, and its element name, optionality, nillability and object element name.
 */
package com.dravivo.integration.model.webservices

import java.util.{Collections, ArrayList, UUID, List}
import com.dravivo.modelstorage.ModelProperty
import com.dravivo.modelstorage.ModelElementImpl
import com.dravivo.modelstorage.ModelElement

class ModelPublishedParameterImpl(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) with ModelPublishedParameter {
	def this(container: ModelElement) {
		this(null, container)
	}
	
	/**
	 * An empty list by default, so getMembers never yields null unless the field is later replaced
	 * with null.
	 */
	@ModelProperty(name = "Members", elementType = classOf[ModelDataMember])
	protected var members: List[ModelDataMember] = new ArrayList[ModelDataMember]();

	@ModelProperty(name = "MicroflowParameter")
	protected var microflowParameter: String = _

	/**
	 * These property names repeat those of ModelDataMemberImpl, but this class extends
	 * ModelElementImpl directly and keeps its own copies.
	 */
	@ModelProperty(name = "ElementName")
	protected var elementName: String = _

	@ModelProperty(name = "IsOptional")
	protected var isOptional: Boolean = _

	@ModelProperty(name = "IsNillable")
	protected var isNillable: Boolean = _
	
	@ModelProperty(name = "ObjectElementName")
	protected var objectElementName: String = _

	/**
	 * A read-only view of the members list.
	 */
	override def getMembers: List[ModelDataMember] = {
		Collections.unmodifiableList(members)
	}
	
	override def getMicroflowParameter: String = {
		this.microflowParameter
	}
	
	override def getElementName: String = {
		this.elementName
	}

	override def getIsOptional: Boolean = {
		this.isOptional
	}

	override def getIsNillable: Boolean = {
		this.isNillable
	}
	
	override def getObjectElementName: String = {
		this.objectElementName
	}
}

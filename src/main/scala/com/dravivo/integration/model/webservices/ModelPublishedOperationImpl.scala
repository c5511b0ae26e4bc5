/*
 * A published operation: an ordered parameter list, the return members, and the name,
 * documentation and microflow it is bound to. It also records how the return element is named and
 * whether that element may be missing or nil. Like the REST resource, it mixes in
 * ModelPublishedResource and stores its return members under the same "ReturnMembers" property
 * name.
 */
package com.dravivo.integration.model.webservices

import java.util.{Collections, ArrayList, UUID, List}
import com.dravivo.modelstorage.ModelProperty
import com.dravivo.modelstorage.ModelElementImpl
import com.dravivo.modelstorage.ModelElement

class ModelPublishedOperationImpl(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) with ModelPublishedOperation with ModelPublishedResource {
	def this(container: ModelElement) {
		this(null, container)
	}
	
	/**
	 * Starts empty, so an operation that has not been loaded has no parameters rather than a null
	 * list.
	 */
	@ModelProperty(name = "Parameters", elementType = classOf[ModelPublishedParameter])
	protected var parameters: List[ModelPublishedParameter] = new ArrayList[ModelPublishedParameter]()

	@ModelProperty(name = "ReturnMembers", elementType = classOf[ModelDataMember])
	protected var returnMembers: List[ModelDataMember] = new ArrayList[ModelDataMember]();

	@ModelProperty(name = "Name")
	protected var name: String = _

	@ModelProperty(name = "Documentation")
	protected var documentation: String = _

	@ModelProperty(name = "Microflow")
	protected var microflow: String = _

	@ModelProperty(name = "ReturnElementName")
	protected var returnElementName: String = _

	/**
	 * Both return-type flags default to false, so a return is required and not nillable until set.
	 */
	@ModelProperty(name = "ReturnTypeIsOptional")
	protected var returnTypeIsOptional: Boolean = _

	@ModelProperty(name = "ReturnTypeIsNillable")
	protected var returnTypeIsNillable: Boolean = _
	
	/**
	 * Both list getters return read-only views of the current field value, not copies.
	 */
	override def getParameters: List[ModelPublishedParameter] = {
		Collections.unmodifiableList(parameters)
	}

	override def getReturnMembers: List[ModelDataMember] = {
		Collections.unmodifiableList(returnMembers)
	}

	override def getName: String = {
		this.name
	}

	override def getDocumentation: String = {
		this.documentation
	}

	override def getMicroflow: String = {
		this.microflow
	}

	override def getReturnElementName: String = {
		this.returnElementName
	}

	override def getReturnTypeIsOptional: Boolean = {
		this.returnTypeIsOptional
	}

	override def getReturnTypeIsNillable: Boolean = {
		this.returnTypeIsNillable
	}
}

/*
 * Describes one service operation as a set of model properties read by getters. Request header,
 * request body and response body each have an RPC element and an element name. The header has a
 * single part encoding while the body has a list of them. Two flags record whether header and body
 * are encoded, and the primitive return path and type describe a simple return value. Nothing here
 * checks how these fields relate; each getter returns the field as stored.
 */
package com.dravivo.integration.model.webservices

import com.dravivo.modelstorage.{ModelElement, ModelElementImpl, ModelProperty}
import java.util.{Collections, UUID}

class ModelOperationInfoImpl(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) with ModelOperationInfo {
  def this(container: ModelElement) {
    this(null, container)
  }

  /**
   * These three RPC elements are null until assigned, so callers must handle a missing header,
   * body or response element.
   */
  @ModelProperty(name = "RequestHeaderRpcElement")
  protected var requestHeaderRpcElement: ModelRpcOperationElement = _
  @ModelProperty(name = "RequestBodyRpcElement")
  protected var requestBodyRpcElement: ModelRpcOperationElement = _
  @ModelProperty(name = "ResponseBodyRpcElement")
  protected var responseBodyRpcElement: ModelRpcOperationElement = _
  /**
   * The header has one part encoding, while the body below has an ordered list.
   */
  @ModelProperty(name = "RequestHeaderPartEncoding")
  protected var requestHeaderPartEncoding: ModelPartEncoding = _
  @ModelProperty(name = "RequestBodyPartEncodings", elementType = classOf[ModelPartEncoding])
  protected var requestBodyPartEncodings: java.util.List[ModelPartEncoding] = new java.util.ArrayList()
  @ModelProperty(name = "Name")
  protected var name: String = _
  @ModelProperty(name = "SoapAction")
  protected var soapAction: String = _
  @ModelProperty(name = "RequestHeaderElementName")
  protected var requestHeaderElementName: String = _
  /**
   * The "= _" default makes both encoded flags false until they are set.
   */
  @ModelProperty(name = "RequestHeaderEncoded")
  protected var requestHeaderEncoded: Boolean = _
  @ModelProperty(name = "RequestBodyEncoded")
  protected var requestBodyEncoded: Boolean = _
  @ModelProperty(name = "RequestBodyElementName")
  protected var requestBodyElementName: String = _
  @ModelProperty(name = "ResponseBodyElementName")
  protected var responseBodyElementName: String = _
  /**
   * The return path and type are plain strings with no check that both are present together.
   */
  @ModelProperty(name = "PrimitiveReturnPath")
  protected var primitiveReturnPath: String = _
  @ModelProperty(name = "PrimitiveReturnType")
  protected var primitiveReturnType: String = _

  override def getRequestHeaderRpcElement: ModelRpcOperationElement = this.requestHeaderRpcElement

  override def getRequestBodyRpcElement: ModelRpcOperationElement = this.requestBodyRpcElement

  override def getResponseBodyRpcElement: ModelRpcOperationElement = this.responseBodyRpcElement

  override def getRequestHeaderPartEncoding: ModelPartEncoding = this.requestHeaderPartEncoding

  /**
   * Callers get a read-only view, but it still tracks changes made to the backing list.
   */
  override def getRequestBodyPartEncodings: java.util.List[ModelPartEncoding] = Collections.unmodifiableList(this.requestBodyPartEncodings)

  override def getName: String = this.name

  override def getSoapAction: String = this.soapAction

  override def getRequestHeaderElementName: String = this.requestHeaderElementName

  override def getRequestHeaderEncoded: Boolean = this.requestHeaderEncoded

  override def getRequestBodyEncoded: Boolean = this.requestBodyEncoded

  override def getRequestBodyElementName: String = this.requestBodyElementName

  override def getResponseBodyElementName: String = this.responseBodyElementName

  override def getPrimitiveReturnPath: String = this.primitiveReturnPath

  override def getPrimitiveReturnType: String = this.primitiveReturnType

}

package com.dravivo.integration.model.webservices

import com.dravivo.modelstorage.ModelElement

/**
 * A service of an imported WSDL, with its port, SOAP version and operations.
 */
trait ModelServiceInfo extends ModelElement {
  def getOperations: java.util.List[ModelOperationInfo]
  def getName: String
  def getPortName: String
  def getLocation: String
  def getSoapVersion: ModelSoapVersion
  def getLocationConstant: String
  def usingAddressing: Boolean
}

/**
 * An operation of an imported service: its SOAP action, the shape of its request and where a
 * primitive result sits in the answer.
 */
trait ModelOperationInfo extends ModelElement {
  def getRequestHeaderRpcElement: ModelRpcOperationElement
  def getRequestBodyRpcElement: ModelRpcOperationElement
  def getResponseBodyRpcElement: ModelRpcOperationElement
  def getRequestHeaderPartEncoding: ModelPartEncoding
  def getRequestBodyPartEncodings: java.util.List[ModelPartEncoding]
  def getName: String
  def getSoapAction: String
  def getRequestHeaderElementName: String
  def getRequestHeaderEncoded: Boolean
  def getRequestBodyEncoded(): Boolean
  def getRequestBodyElementName: String
  def getResponseBodyElementName: String
  def getPrimitiveReturnPath: String
  def getPrimitiveReturnType: String
}

trait ModelPartEncoding extends ModelElement {
  def getPartName: String
  def getPartXsdType: String
}

trait ModelRpcOperationElement extends ModelElement {
  def getMessagePartElements: java.util.List[ModelRpcMessagePartElementImpl]
  def getName: String
}

trait ModelRpcMessagePartElement extends ModelElement {
  def getPartName: String
  def getTypeName: String
  def getElementName: String
}

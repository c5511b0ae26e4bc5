/*
 * Describes one service endpoint: its name, port, location, location constant and SOAP version,
 * plus its list of operations. Each is stored as a model property and read back through getters.
 * Operations start as an empty list and are returned as an unmodifiable view.
 */
package com.dravivo.integration.model.webservices

import com.dravivo.modelstorage.{ModelElement, ModelElementImpl, ModelProperty}
import java.util.{Collections, UUID}

class ModelServiceInfoImpl(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) with ModelServiceInfo {
  def this(container: ModelElement) {
    this(null, container)
  }

  @ModelProperty(name = "Operations", elementType = classOf[ModelOperationInfo])
  protected var operations: java.util.List[ModelOperationInfo] = new java.util.ArrayList()
  @ModelProperty(name = "Name")
  protected var name: String = _
  @ModelProperty(name = "PortName")
  protected var portName: String = _
  @ModelProperty(name = "Location")
  protected var location: String = _
  @ModelProperty(name = "SoapVersion")
  protected var soapVersion: ModelSoapVersion = _
  @ModelProperty(name = "LocationConstant")
  protected var locationConstant: String = _
  /**
   * This field is a public var with no getter here, and the "= _" default makes it false until
   * set.
   */
  @ModelProperty(name = "UsingAddressing")
  var usingAddressing: Boolean = _

  /**
   * The view blocks changes from callers but follows the backing list; it is empty when no
   * operations are present.
   */
  override def getOperations: java.util.List[ModelOperationInfo] = Collections.unmodifiableList(this.operations)

  override def getName: String = this.name

  override def getPortName: String = this.portName

  override def getLocation: String = this.location

  override def getSoapVersion: ModelSoapVersion = this.soapVersion

  override def getLocationConstant: String = this.locationConstant

}

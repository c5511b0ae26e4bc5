package com.dravivo.integration

/**
 * faultString also serves as the exception message; a null cause means no wrapped throwable.
 * faultActor and detail are optional parts of the SOAP fault and stay null unless given.
 */
class WebserviceException(val faultCode: String, val faultString: String, val cause: Throwable,
                          val faultActor: String, val detail: String) extends Exception(faultString, cause) {
  def this(faultCode: String, faultString: String) = this(faultCode, faultString, null, null, null)

  def this(faultCode: String, faultString: String, cause: Throwable) = this(faultCode, faultString, cause, null, null)

  def getFaultCode: String = faultCode
  def getFaultString: String = faultString
  def getFaultActor: String = faultActor
  def getDetail: String = detail
}

object WebserviceException {
  val clientFaultCode = "Client"
  val serverFaultCode = "Server"
}

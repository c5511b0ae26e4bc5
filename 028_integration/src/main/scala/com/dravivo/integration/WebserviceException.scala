package com.dravivo.integration

/**
 * faultString also serves as the exception message; a null cause means no wrapped throwable.
 */
class WebserviceException(val faultCode: String, val faultString: String, val cause: Throwable = null) extends Exception(faultString, cause)

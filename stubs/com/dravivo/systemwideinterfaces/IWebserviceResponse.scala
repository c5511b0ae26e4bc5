// Host stand-in: the answer of a web service call (see README, "Host stand-in").
package com.dravivo.systemwideinterfaces

trait IWebserviceResponse

class DravivoRuntimeException(message: String, cause: Throwable) extends RuntimeException(message, cause) {
  def this(message: String) = this(message, null)
  def this(cause: Throwable) = this(if (cause == null) null else cause.getMessage, cause)
}

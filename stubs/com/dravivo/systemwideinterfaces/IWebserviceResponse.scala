// Host stand-in: the answer of a web service call (see README, "Host stand-in").
package com.dravivo.systemwideinterfaces

trait IWebserviceResponse {
  /** The answer as a stream, or null when it is a SAX source. */
  def getStream(): java.io.InputStream

  def getSaxSource(): javax.xml.transform.sax.SAXSource

  def close(): Unit
}

class DravivoRuntimeException(message: String, cause: Throwable) extends RuntimeException(message, cause) {
  def this(message: String) = this(message, null)
  def this(cause: Throwable) = this(if (cause == null) null else cause.getMessage, cause)
}

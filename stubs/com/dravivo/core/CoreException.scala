// Host stand-in: an error of the runtime core (see README, "Host stand-in").
package com.dravivo.core

class CoreException(message: String, cause: Throwable) extends Exception(message, cause) {
  def this(message: String) = this(message, null)
}

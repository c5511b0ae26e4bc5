// Host stand-in: the checked exception of the older host API (see README, "Host stand-in").
package com.dravivo.systemwideinterfaces

class DravivoException(message: String, cause: Throwable) extends Exception(message, cause) {
  def this(message: String) = this(message, null)
}

// Host stand-in: the error of a microflow action (see README, "Host stand-in").
package com.dravivo.modules.microflowengine

import com.dravivo.systemwideinterfaces.core.IContext

class MicroflowException(val context: IContext, message: String, cause: Throwable) extends RuntimeException(message, cause) {
  def this(context: IContext, message: String) = this(context, message, null)
}

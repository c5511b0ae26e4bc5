/*
 * Wraps a runtime object, which is returned unchanged as its Java form.
 */
package com.dravivo.integration.model

import com.dravivo.systemwideinterfaces.core.IDravivoObject

case class ObjectValue(dravivoObject: IDravivoObject) extends DravivoValue {

  override def asJava: AnyRef = dravivoObject

}

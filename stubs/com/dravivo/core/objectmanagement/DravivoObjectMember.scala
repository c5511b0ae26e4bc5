// Host stand-in: the member classes of an object: an attribute, a reference and a reference set
// (see README, "Host stand-in").
package com.dravivo.core.objectmanagement

import com.dravivo.basis.objectmanagement.DravivoObject
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObjectMember}

import java.util.Date

class DravivoObjectMember[T](val getName: String, owner: DravivoObject) extends IDravivoObjectMember[T] {
  def getValue(context: IContext): T = owner.getValue(context, getName).asInstanceOf[T]
  def setValue(context: IContext, value: T): Unit = owner.setValue(context, getName, value.asInstanceOf[AnyRef])
  def hasReadAccess(context: IContext): Boolean = true
  def parseValueToString(context: IContext): String = getValue(context) match {
    case null => null
    case d: java.math.BigDecimal => d.toPlainString
    case d: Date => d.toInstant.toString
    case v => v.toString
  }
}

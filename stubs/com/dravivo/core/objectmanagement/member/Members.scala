// Host stand-in: the kinds of object members: typed attributes, a reference, a reference set with its
// changes, and binary content (see README, "Host stand-in").
package com.dravivo.core.objectmanagement.member

import java.io.{InputStream, OutputStream}

import com.dravivo.basis.objectmanagement.{DravivoObject, Member}
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObjectMember}

/** An association member that holds one reference. */
trait DravivoObjectReference extends IDravivoObjectMember[IDravivoIdentifier] {
  def referenceType(): String
}

/** An association member that holds a set of references. */
trait DravivoObjectReferenceSet extends IDravivoObjectMember[java.util.List[IDravivoIdentifier]] {
  def referenceType(): String
  def addValue(context: IContext, id: IDravivoIdentifier): Unit
}

trait DravivoObjectReferenceSetExt extends DravivoObjectReferenceSet {
  def changes(): DravivoObjectReferenceSetExt.Changes
}

object DravivoObjectReferenceSetExt {
  sealed trait Changes
  /** The ids added and removed since the object was last committed. */
  class Differences(added: Seq[IDravivoIdentifier], removed: Seq[IDravivoIdentifier]) extends Changes {
    def addedIds(): Seq[IDravivoIdentifier] = added
    def removedIds(): Seq[IDravivoIdentifier] = removed
  }
  /** All ids, for a new object. */
  class NewValues(values: Seq[IDravivoIdentifier]) extends Changes {
    def ids(): Seq[IDravivoIdentifier] = values
  }
}

trait DravivoBinary {
  def getValue(context: IContext, start: Long, length: Long): InputStream
  def getLength(context: IContext): java.lang.Long
  def getContentType(context: IContext): String
  def retrieveValue(context: IContext, output: OutputStream): Unit
  def getFileName(context: IContext): String
  def getETag(context: IContext): String
  def storeValue(context: IContext, value: InputStream, length: Long): Unit
}

/** A member whose value has the type T; it reads and writes its object's value. */
abstract class TypedMember[T](val getName: String, owner: DravivoObject) extends IDravivoObjectMember[T] {
  private val member = new Member(getName, owner)
  def getValue(context: IContext): T = member.getValue(context).asInstanceOf[T]
  def setValue(context: IContext, value: T): Unit = member.setValue(context, value.asInstanceOf[AnyRef])
  def hasReadAccess(context: IContext): Boolean = member.hasReadAccess(context)
  def parseValueToString(context: IContext): String = member.parseValueToString(context)
}

class DravivoInteger(name: String, owner: DravivoObject) extends TypedMember[Integer](name, owner)

class DravivoLong(name: String, owner: DravivoObject) extends TypedMember[java.lang.Long](name, owner)

class DravivoAutoNumber(name: String, owner: DravivoObject) extends TypedMember[java.lang.Long](name, owner)

class DravivoDecimal(name: String, owner: DravivoObject) extends TypedMember[java.math.BigDecimal](name, owner)

object TypedMember {
  /** The attribute of this name, typed by the meta model. */
  def of(owner: DravivoObject, name: String): IDravivoObjectMember[_] =
    Option(owner.getMetaObject.getMetaPrimitive(name)).map(_.getType) match {
      case Some(PrimitiveType.Integer) => new DravivoInteger(name, owner)
      case Some(PrimitiveType.Long) => new DravivoLong(name, owner)
      case Some(PrimitiveType.AutoNumber) => new DravivoAutoNumber(name, owner)
      case Some(PrimitiveType.Decimal) => new DravivoDecimal(name, owner)
      case _ => new Member(name, owner)
    }
}

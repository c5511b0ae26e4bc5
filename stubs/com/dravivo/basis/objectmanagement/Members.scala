// Host stand-in: object members that a plug-in supplies for the primitives of some entities,
// through a registered ObjectMemberFactory, and the reference and binary member kinds
// (see README, "Host stand-in").
package com.dravivo.basis.objectmanagement

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.objectmanagement.member.MemberInit
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObjectMember}

trait DravivoObjectMember[T] extends IDravivoObjectMember[T]

/** A member made by a factory; the host binds a copy of it to each object that has it. */
abstract class DravivoObjectMemberImpl[T](memberInit: MemberInit[T]) extends DravivoObjectMember[T] {
  def getName: String = memberInit.name
  def getMxObject: DravivoObject = memberInit.owner
  def getComponent: LocalComponent = memberInit.owner.component
  def hasReadAccess(context: IContext): Boolean = true
  def checkReadAccess(context: IContext): Unit =
    if (!hasReadAccess(context)) throw new SecurityException(s"No read access to member '$getName'")
  def setValue(context: IContext, value: T): Unit = throw new UnsupportedOperationException(s"Member '$getName' is read-only")
  def parseValueToString(context: IContext): String = String.valueOf(getValue(context))
  def getOriginalValue(context: IContext): T
  def getValueFromString(value: String): T
  protected def copyWithMemberInit(memberInit: MemberInit[T]): DravivoObjectMemberImpl[T]

  /** This member for one object. */
  final def bind(owner: DravivoObject): DravivoObjectMemberImpl[T] = copyWithMemberInit(memberInit.copy(owner = owner))
}

package member {
  case class MemberInit[T](name: String, virtualActionName: Option[String], owner: DravivoObject = null)
}

package meta.metamodel {
  import com.dravivo.model.domainmodels.ModelEntity
  import com.dravivo.systemwideinterfaces.core.meta.{IMetaObject, IMetaPrimitive}

  trait MetaObject extends IMetaObject {
    def getModelEntity: ModelEntity
  }

  /** Makes the members of the primitives of one type that it is defined for. */
  trait ObjectMemberFactory {
    val createMember: PartialFunction[IMetaPrimitive, DravivoObjectMember[_]]
    val primitiveType: IMetaPrimitive.PrimitiveType
  }
}

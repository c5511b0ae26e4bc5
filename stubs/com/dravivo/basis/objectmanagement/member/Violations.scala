// Host stand-in: why changing an object's members failed (see README, "Host stand-in").
package com.dravivo.basis.objectmanagement.member

import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive

trait Violation

/** A violation on one member. */
trait MemberViolation extends Violation {
  def metaPrimitive: IMetaPrimitive
}

case class MemberAccessViolation(metaPrimitive: IMetaPrimitive) extends MemberViolation

case class StringLengthViolation(metaPrimitive: IMetaPrimitive, maxLength: Int, actualLength: Int) extends MemberViolation

case class MemberValueViolation(metaPrimitive: IMetaPrimitive, message: String) extends MemberViolation

case class BeforeActionViolation(message: String) extends Violation

/** Thrown when members cannot be changed; it lists the violations. */
class UpdateFailureInfo(val violations: List[Violation])
  extends RuntimeException(s"Changing members failed: ${violations.mkString(", ")}")

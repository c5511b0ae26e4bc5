/*
 * Turns validation and update failures into OData error details, one per reported problem.
 * Internal member names are mapped to the names the entity exposes, and a detail carries no target
 * when no matching member is found. Update failures get their message chosen by violation type.
 */
package com.dravivo.integration.odata.publish.change

import com.dravivo.basis.objectmanagement.member.{
  BeforeActionViolation,
  MemberAccessViolation,
  MemberValueViolation,
  MemberViolation,
  StringLengthViolation,
  UpdateFailureInfo
}
import com.dravivo.core.objectmanagement.DataValidationInfo
import com.dravivo.integration.data.odata.ErrorDetail
import com.dravivo.integration.model.odata.DataEntity

import scala.jdk.CollectionConverters._

object ValidationErrorDetails {
  /**
   * Each entry in a validation's errorFields map becomes one detail; the results of all
   * validations are flattened into one sequence.
   */
  def apply(entity: DataEntity, validations: List[DataValidationInfo]): Seq[ErrorDetail] = {
    validations.flatMap { validationInfo =>
      for {
        (field, message) <- validationInfo.errorFields.asScala
        member = entity.getMember(field)
      } yield ErrorDetail(member.map(_.exposedName), message)
    }
  }

  def apply(entity: DataEntity, info: UpdateFailureInfo): Seq[ErrorDetail] = {
    // Violations that are neither member nor before-action violations are dropped by collect and
    // produce no detail.
    info.violations.collect {
      case violation: MemberViolation =>
        createErrorDetail(violation, entity)
      // A before-action violation produces a detail with no target and a fixed generic message.
      case _: BeforeActionViolation =>
        ErrorDetail(message = "This value is not correct.")
    }
  }

  private def createErrorDetail(violation: MemberViolation, entity: DataEntity): ErrorDetail = {
    // The violating member is found by its meta primitive's name; an unknown name leaves the
    // target empty.
    val exposedName = entity.getMember(violation.metaPrimitive.getName).map(_.exposedName)

    val errorMessage = violation match {
      case _: MemberAccessViolation =>
        exposedName match {
          case Some(name) => s"Property '${name}' not found."
          case None => "Property not found."
        }
      case violation: StringLengthViolation =>
        val maxLength = violation.maxLength
        val actualLength = violation.actualLength
        // For example, a value of length 300 on a property with a maximum of 200 gives "Setting a
        // value of length 300 is invalid, because this property has a maximum length of 200."
        s"Setting a value of length $actualLength is invalid, because this property has a maximum length of $maxLength."
      case violation: MemberValueViolation =>
        // A value violation passes on its own message unchanged.
        violation.message
    }

    ErrorDetail(exposedName, errorMessage)
  }
}

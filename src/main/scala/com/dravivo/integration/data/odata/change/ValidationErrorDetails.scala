/*
 * Turns validation results for an entity into ErrorDetail values named by the entity's exposed
 * member names rather than internal ones. One overload reads field-to-message pairs from
 * DataValidationInfo. The other maps violations to messages by violation kind. Both resolve names
 * through entity.getMember and leave the name empty when no member matches.
 */
package com.dravivo.integration.data.odata.change

import com.dravivo.basis.objectmanagement.member._
import com.dravivo.core.objectmanagement.DataValidationInfo
import com.dravivo.integration.data.odata.ErrorDetail
import com.dravivo.integration.model.odata.DataEntity

import scala.jdk.CollectionConverters._
import scala.collection.immutable.Seq

object ValidationErrorDetails {

  def apply(entity: DataEntity, validations: List[DataValidationInfo]): Seq[ErrorDetail] =
    // Each validation may yield several details, and all are flattened into one sequence.
    validations.flatMap(_.errorFields().asScala.map {
      case (field, message) =>
        ErrorDetail(entity.getMember(field).map(_.exposedName), message)
    })

  def apply(entity: DataEntity, violations: Seq[Violation]): Seq[ErrorDetail] =
    // collect drops any violation that is neither a member nor a before-action violation.
    violations.collect {
      case violation: MemberViolation => createErrorDetail(violation, entity)
      case _: BeforeActionViolation   => ErrorDetail(message = "This value is not correct.")
    }

  private def createErrorDetail(violation: MemberViolation, entity: DataEntity): ErrorDetail = {
    // Option guards a null metaPrimitive, so the resulting detail carries no name.
    val internalName = Option(violation.metaPrimitive).map(_.getName)
    createErrorDetail(violation, internalName, entity)
  }

  def createErrorDetail(violation: MemberViolation,
                        internalName: Option[String],
                        entity: DataEntity): ErrorDetail = {
    val exposedName =
      internalName.flatMap(entity.getMember(_).map(_.exposedName))
    val errorMessage: String = violation match {
      case _: MemberAccessViolation =>
        exposedName.fold("Property not found.") { name =>
          s"Property '$name' not found."
        }
      case v: StringLengthViolation =>
        // For example, actualLength 12 and maxLength 10 give "Setting a value of length 12 is
        // invalid, because this property has a maximum length of 10."
        s"Setting a value of length ${v.actualLength} is invalid, because this property has a maximum length of ${v.maxLength}."
      case v: MemberValueViolation =>
        v.message
    }
    ErrorDetail(exposedName, errorMessage)
  }

}

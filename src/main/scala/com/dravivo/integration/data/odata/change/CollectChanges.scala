/*
 * Turns a validated OData change request into a list of member-name and string-value pairs for a
 * Dravivo object. Scalar values are rendered as strings. Single references are resolved from a
 * resource key to an object id. Reference-set deltas go through the ReferenceSetChanger, applied
 * to the set's current value. Any failure stops the work and is returned as a Left.
 */
package com.dravivo.integration.data.odata.change

import cats.implicits._
import com.dravivo.basis.action.Context
import com.dravivo.basis.objectmanagement.member.MemberAccessViolation
import com.dravivo.core.objectmanagement.member.{DravivoObjectReference, DravivoObjectReferenceSet}
import com.dravivo.integration.data.odata.ErrorDetail
import com.dravivo.integration.data.odata.change.ValidationErrorDetails.createErrorDetail
import com.dravivo.integration.model.odata._
import com.dravivo.integration.util.CastExtensions.SafeCast
import com.dravivo.integration.util.ThrowableUtil.CausedByUpdateFailureInfo
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject, IDravivoObjectMember}

import scala.jdk.CollectionConverters._
import scala.util.Try

class CollectChanges(
  retrieveResource: RetrieveResource,
  referenceSetChanger: ReferenceSetChanger) {

  /**
   * Left carries a plain message, while Right carries a structured ErrorDetail, used for member
   * access violations.
   */
  type Error = Either[String, ErrorDetail]

  def apply(service: PublishedODataService,
            entity: DataEntity,
            context: Context,
            request: ValidatedChangeRequest,
            mxObject: IDravivoObject): Either[Error, List[(String, Option[String])]] = {

    // traverse over Either returns the first failure in list order, so no later change is examined
    // once one fails; a None value becomes a cleared member.
    request.changes.toList.traverse({
      case (key, None) => Right(key -> None)
      case (key, Some(ValidatedChangeRequest.Element.Bool(value))) => Right(key -> Some(value.toString))
      case (key, Some(ValidatedChangeRequest.Element.String(value))) => Right(key -> Some(value))
      case (key, Some(ValidatedChangeRequest.Element.Number(value))) => Right(key -> Some(value.toString))
      case (key, Some(ValidatedChangeRequest.Element.SingleValuedReference(resourceKey))) =>
        changeForReference(service, entity, mxObject, context, key, resourceKey)
      case (key, Some(ValidatedChangeRequest.Element.MultivaluedAssociationDelta(changes))) =>
        changeForReferenceSet(service, entity, mxObject, context, key, changes)
    })
  }

  private def changeForReference(service: PublishedODataService,
                                 entity: DataEntity,
                                 mxObject: IDravivoObject,
                                 context: Context,
                                 key: String,
                                 resourceKey: ResourceKey): Either[Error, (String, Option[String])] = {
    def incorrectValue = s"Incorrect value for navigation property '$key'".asLeft[ErrorDetail]

    // The current value is only read to surface access violations; the new value comes from the resource key
    for {
      // Yields incorrectValue when the member is absent or is not a single object reference.
      reference <- mxObject.getMember(context, key).as[DravivoObjectReference].toRight(incorrectValue)
      _ <- getObjectMemberValue(entity, key, context, reference)
      // A lookup failure is only a message, so it is wrapped in Left to fit the Error shape.
      newValue <- resourceKeyToMxId(service, context, reference.referenceType, resourceKey).leftMap(Left(_))
    } yield key -> Some(newValue.toLong.toString)
  }

  private def changeForReferenceSet(service: PublishedODataService,
                                    entity: DataEntity,
                                    mxObject: IDravivoObject,
                                    context: Context,
                                    key: String,
                                    changes: Vector[AssociationsDelta]): Either[Error, (String, Some[String])] = {
    def incorrectValue = s"Incorrect value for navigation property '$key'".asLeft[ErrorDetail]

    for {
      referenceSet <- mxObject.getMember(context, key).as[DravivoObjectReferenceSet].toRight(incorrectValue)
      // The current set is read both to surface access violations and as the base that the delta
      // is applied to.
      referenceSetValue <- getObjectMemberValue(entity, key, context, referenceSet).map(_.asScala.toSet)
      dataEntityOnAnotherSide <- lookupDataEntity(service, referenceSet.referenceType).toRight(left = incorrectValue)
      // The result is converted to Either and its ids are joined by commas, so ids 12 and 34 give
      // "12,34" and an empty set gives an empty string.
      newValue <- referenceSetChanger(context, dataEntityOnAnotherSide, referenceSetValue, changes).leftMap(Left(_)).toEither
    } yield key -> Some(newValue.map(_.toLong).mkString(","))
  }

  /**
   * Fails with a message when no published entity matches the reference type; otherwise the
   * published entity and resource key go to retrieveResource.
   */
  def resourceKeyToMxId(service: PublishedODataService, context: Context, referenceType: String, resourceKey: ResourceKey): Either[String, IDravivoIdentifier] =
    lookupDataEntity(service, referenceType)
      .toRight(left = show"Entity with key $resourceKey not found.")
      .flatMap(dataEntity => retrieveResource.resourceKeyToMxIdentifier(context, dataEntity, resourceKey).toEither)

  def getObjectMemberValue[T](entity: DataEntity, internalName: String, context: Context, member: IDravivoObjectMember[T]): Either[Error, T] =
    // Only a failure whose update-failure info holds exactly one MemberAccessViolation becomes a
    // structured detail naming the member; any other throwable yields its message.
    Try(member.getValue(context)).toEither.leftMap {
      case CausedByUpdateFailureInfo((violation: MemberAccessViolation) :: Nil) => Right(createErrorDetail(violation, Some(internalName), entity))
      case t => Left(t.getMessage)
    }

  private def lookupDataEntity(service: PublishedODataService, referenceType: String) =
    // Picks the first published entity whose internal name equals the type, or None if none does.
    service.entities.find(_.internalName == referenceType)
}

object CollectChanges {
  /**
   * Wires a ReferenceSetChangerImpl that shares the same RetrieveResource.
   */
  def apply(retrieveResource: RetrieveResource): CollectChanges =
    new CollectChanges(
      retrieveResource,
      new ReferenceSetChangerImpl(retrieveResource))
}

/*
 * Converts object members into JSON values for an OData request body. The factory picks a variant
 * by member kind: single references become an object carrying "@id", reference sets become an
 * array of such objects, and all other members are mapped as primitives. The reference variants
 * find their OData entity in the service by reference type and turn local ids into remote keys
 * through the by-name identifier argument, which is evaluated only when a reference value is
 * actually serialized.
 */
package com.dravivo.integration.data

import java.util.Date

import com.dravivo.basis.connectionbus.handler.KeyPart
import com.dravivo.core.objectmanagement.member.DravivoObjectReferenceSetExt.{Differences, NewValues}
import com.dravivo.core.objectmanagement.member.{DravivoObjectReference, DravivoObjectReferenceSetExt}
import com.dravivo.integration.data.odata.transformer.LocalToRemoteIdentifier
import com.dravivo.integration.data.odata.{ConsumedODataService, ODataKeyPart, SerializeRemoteId}
import com.dravivo.shared.util.DateUtils
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObjectMember}
import com.dravivo.systemwideinterfaces.{DravivoRuntimeException, core}
import spray.json._

sealed trait ObjectMember {
  def jsValue(context: IContext) : Option[JsValue]
}

private[data] object ObjectMember {
  /**
   * Members that are neither single references nor reference sets fall through to primitive
   * handling.
   */
  def apply(member: IDravivoObjectMember[_], service: ConsumedODataService, localToRemoteIdentifier: => LocalToRemoteIdentifier) : ObjectMember = {
    member match {
      case reference: DravivoObjectReference => new ReferenceMember(reference, service, localToRemoteIdentifier)
      case refSet: DravivoObjectReferenceSetExt => new ReferenceSetMember(refSet, service, localToRemoteIdentifier)
      case _ => new PrimitiveMember(member)
    }
  }

  private abstract class NonPrimitiveMember(service: ConsumedODataService) extends ObjectMember {
    protected def referenceType: String

    protected def keyIndicator(remoteId: Seq[(ODataKeyPart, KeyPart)]) = "@id" -> JsString(s"""${oDataEntity.entitySet}(${SerializeRemoteId(remoteId)})""")

    /**
     * Lazy, so a reference type missing from the service throws only when a value is first
     * serialized.
     */
    protected lazy val oDataEntity = service.oDataEntities.find(d => d.entity == referenceType)
      .getOrElse(throw new DravivoRuntimeException("Inconsistent model state: only associated objects of the same service should be in a changed state"))
  }

  private class ReferenceMember(reference: DravivoObjectReference, service: ConsumedODataService, localToRemoteIdentifier: => LocalToRemoteIdentifier) extends NonPrimitiveMember(service) {
    override protected def referenceType: String = reference.referenceType()

    override def jsValue(context: IContext): Option[JsValue] = {
      // A null reference still yields Some(JsNull), so the member is sent as explicit null rather
      // than omitted.
      Some(Option(reference.getValue(context)) match {
        case None => JsNull
        case Some(id) =>
          val remoteId = localToRemoteIdentifier.remoteValue(id, oDataEntity.entity, oDataEntity.dataStorageGuid)
          JsObject(
            keyIndicator(remoteId)
          )
      })
    }
  }

  /**
   * Marks an array entry as removed from the set; it is shared by every reference set member.
   */
  private val removedIndicator = "@removed" -> JsObject("reason" -> JsString("changed"))

  private class ReferenceSetMember(referenceSet: DravivoObjectReferenceSetExt, service: ConsumedODataService, localToRemoteIdentifier: => LocalToRemoteIdentifier) extends NonPrimitiveMember(service) {
    override protected def referenceType: String = referenceSet.referenceType()

    override def jsValue(context: IContext): Option[JsValue] = {
      // Differences supply both added and removed ids, while NewValues treat every id as added and
      // remove nothing.
      val (idsToAdd, idsToRemove): (List[core.IDravivoIdentifier], List[core.IDravivoIdentifier]) = referenceSet.changes() match {
        case d: Differences => (d.addedIds().toList, d.removedIds().toList)
        case n: NewValues => (n.ids().toList, Nil)
      }

      val allIds = idsToAdd ++ idsToRemove
      val nrOfIdsToAdd = idsToAdd.length

      // The results must come back in the same order as allIds. For example, 2 added and 1 removed
      // give 3 remote ids, so indices 0 and 1 stay plain and index 2 is tagged removed.
      val remoteIds = localToRemoteIdentifier.remoteValues(allIds, oDataEntity.entity, oDataEntity.dataStorageGuid)

      // A short result would shift entries out of place, so any count mismatch aborts the whole
      // member.
      if (remoteIds.length != allIds.length) {
        throw new DravivoRuntimeException(s"Could not find all ids to update. Expected ${allIds.length}, received ${remoteIds.length}")
      }

      // Ids to add come first, so every index past them belongs to a removed id
      val arrayValues = remoteIds.zipWithIndex.map { case (remoteId, index) =>
        serialize(remoteId, index >= nrOfIdsToAdd) }

      Some(JsArray(arrayValues.toVector))
    }

    private def serialize(remoteId: Seq[(ODataKeyPart, KeyPart)], removed: Boolean) =
      //Don't add the removed indicator for false
      if (removed)
        JsObject(Map(removedIndicator, keyIndicator(remoteId)))
      else
        JsObject(Map(keyIndicator(remoteId)))
  }

  private class PrimitiveMember(member: IDravivoObjectMember[_]) extends ObjectMember {
    /**
     * Types not matched below give None, so the member is left out entirely, unlike null, which
     * becomes JsNull.
     */
    override def jsValue(context: IContext): Option[JsValue] = PartialFunction.condOpt(Option(member.getValue(context))) {
      case Some(number: Int) => JsNumber(number)
      case Some(number: Long) => JsNumber(number)
      case Some(number: BigDecimal) => JsNumber(number)
      case Some(number: java.math.BigDecimal) => JsNumber(number)
      case Some(bool: Boolean) => JsBoolean(bool)
      // Dates are sent as UTC strings in the named timestamp pattern.
      case Some(date: Date) => JsString(DateUtils.convertDate(date, DateUtils.YYYY_MM_DD_T_HH_MM_SS_SSS_Z, "UTC"))
      case Some(string: String) => JsString(string)
      case None => JsNull
    }
  }
}

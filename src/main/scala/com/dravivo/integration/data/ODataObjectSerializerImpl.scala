/*
 * Serializes a Dravivo object's changed members into a JSON request body for an OData entity.
 * requestBody asks requestJsonBody for name-value pairs. That method walks the changed members,
 * maps each one to an external name through externalName, which respects the creatable or
 * updatable capability, and converts its value with ObjectMember. Members with no matching
 * attribute or navigation property, or without a value, are left out.
 */
package com.dravivo.integration.data

import com.dravivo.core.objectmanagement.member.{DravivoObjectReference, DravivoObjectReferenceSetExt}
import com.dravivo.integration.data.odata.ODataAttribute
import com.dravivo.integration.data.odata.transformer.LocalToRemoteIdentifier
import com.dravivo.integration.data.odata.{ConsumedODataService, DataMemberCapabilties, ODataEntity}
import com.dravivo.systemwideinterfaces.core._
import com.dravivo.util.paths.AttributePath.attributeName
import org.apache.http.entity.{ContentType, StringEntity}
import spray.json.{JsObject, JsValue}

import scala.jdk.CollectionConverters._

/**
 * The identifier mapping is by-name, so it is re-evaluated on each use rather than fixed at
 * construction.
 */
class ODataObjectSerializerImpl(localToRemoteIdentifier: => LocalToRemoteIdentifier) extends ODataObjectSerializer {
  override def requestBody(context: IContext,
                           service: ConsumedODataService,
                           oDataEntity: ODataEntity,
                           mxObject: IDravivoObject): Option[StringEntity] = {
    val jsonBody          = requestJsonBody(context, mxObject, service, oDataEntity)
    // A new object is always sent, even with an empty body: a new object with no qualifying
    // changes yields the entity "{}", while an existing one yields None.
    val shouldMakeRequest = jsonBody.nonEmpty || mxObject.isNew
    Option
      .when(shouldMakeRequest)(jsonBody)
      .map(content => new StringEntity(JsObject(content).compactPrint, ContentType.APPLICATION_JSON))
  }

  private[data] def requestJsonBody(context: IContext,
                                    mxObject: IDravivoObject,
                                    service: ConsumedODataService,
                                    oDataEntity: ODataEntity): Map[String, JsValue] = {

    // Only include fields that are modifiable for this operation: creatable for new objects,
    // updatable for existing ones.
    def capabilityFilter(capabilities: DataMemberCapabilties): Boolean =
      if (mxObject.isNew) capabilities.creatable else capabilities.updatable

    val jsonFields = for {
      changedMember <- mxObject.getChangedMembers(context).asScala
      name          <- externalName(changedMember, oDataEntity, capabilityFilter, mxObject.isNew)
      jsValue <- ObjectMember(changedMember, service, localToRemoteIdentifier).jsValue(context)
    } yield name -> jsValue

    // If two members map to the same external name, the later pair wins.
    jsonFields.toMap
  }

  private def externalName(member: IDravivoObjectMember[_],
                           oDataEntity: ODataEntity,
                           capabilityFilter: DataMemberCapabilties => Boolean,
                           isNew: Boolean): Option[String] = {
    def navigationProperty =
      oDataEntity
        .navigationProperties
        .find(_.association == member.getName)
        .filter(p => capabilityFilter(p.capabilities))
        .map(_.name)
    member match {
      case _: DravivoObjectReference    => navigationProperty
      case _: DravivoObjectReferenceSetExt =>
        // Reference sets on existing objects use the @delta suffix, so a property Items becomes
        // Items@delta; new objects use the plain name.
        if (isNew) navigationProperty
        else navigationProperty.map(p => s"$p@delta")
      case _ =>
        oDataEntity
          .attributes
          .find(d => attributeName(d.attribute) == member.getName)
          .filter(d => capabilityFilter(d.capabilities))
          .map(_.name)
    }
  }
}

/*
 * Base for microflow actions that send one object variable to an external OData service. execute
 * calls internalExecute, which reads the variable and then looks up the service and the OData
 * entity for the object's type. A failed step becomes a message, and execute throws it as
 * IllegalArgumentException. On success, the subclass's execute makes the remote call, then
 * consolidateWithLastChanges runs, and client refresh events are sent if requested. Subclasses
 * build the request address with uri and rethrow error responses with handleFailure.
 */
package com.dravivo.integration.data.microflow

import java.net.URI

import com.dravivo.basis.action._
import com.dravivo.basis.action.user.toContext
import com.dravivo.basis.component._
import com.dravivo.basis.event.EventConstants._
import com.dravivo.basis.objectmanagement._
import com.dravivo.basis.value._
import com.dravivo.http.HttpLocation
import com.dravivo.integration.data.internal.IntegrationDataModel
import com.dravivo.integration.data.odata._
import com.dravivo.integration.data.odata.transformer.LocalToRemoteIdentifier
import com.dravivo.integration.util.CastExtensions._
import com.dravivo.integration.util.StringUtil._
import com.dravivo.microflows.MicroflowAction
import com.dravivo.modules.microflowengine.actions.mxobject.ignoreRefreshInClient
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

abstract class ExternalObjectAction(runtime: MxRuntime, model: IntegrationDataModel,
                                    objectVariableName: String, refreshInClient: Boolean)
  extends MicroflowAction {

  override def inputVariableNames: Set[String] = Set(objectVariableName)

  /**
   * A Left message becomes an exception, and a Right yields an empty microflow result.
   */
  def execute(microflow: Microflow): Result = internalExecute(microflow) fold(
    left => throw new IllegalArgumentException(left),
    right => Result.empty
  )

  private[microflow] def internalExecute(microflow: Microflow): Either[String, Unit] =
    // The Either chain stops at the first Left, so a missing service is reported before the entity
    // lookup is tried.
    for {
      mxObject <- dravivoObject(microflow) toRight s"Variable to be sent '$objectVariableName' cannot be empty"
      service <- oDataService(mxObject.getType)
      oDataEntity <- oDataEntity(mxObject.getType)
      // Binding with "=" runs the subclass call inside the chain after both lookups succeed and
      // before consolidation; exceptions it throws propagate unchanged instead of becoming a Left.
      _ = execute(microflow, service, oDataEntity, mxObject)
    } yield {
      consolidateWithLastChanges(microflow.getContext, mxObject)
      handleRefreshInClient(microflow, mxObject)
    }

  protected def execute(microflow: Microflow, service: ConsumedODataService, oDataEntity: ODataEntity, mxObject: DravivoObject): Unit
  protected def consolidateWithLastChanges(context: Context, mxObject: DravivoObject): Unit

  // New objects have no remote key yet, so only the entity set is addressed for them.
  protected[microflow] def uri(service: ConsumedODataService, mxObject: DravivoObject, localToRemoteIdentifier: LocalToRemoteIdentifier): URI = {
    val remoteIds =
      if (!mxObject.isNew)
        Some(localToRemoteIdentifier.remoteValue(mxObject))
      else
        None

    // Example: service URL "…/odata/" and entity set "Orders" give "…/odata/Orders(<encoded id>)"
    // for a stored object, or "…/odata/Orders" for a new one; no separator is added between the
    // parts.
    val serializedRemoteId: String = remoteIds
      .map(ids => s"(${SerializeRemoteId(ids).encodedUrl})")
      .getOrElse("")
    val entitySetName = service.entitySetPerEntity(mxObject.getType)
    val path = s"${service.serviceUrl}$entitySetName$serializedRemoteId"
    HttpLocation(path, Seq.empty).toUri
  }

  /**
   * Never returns normally: it always throws the user exception built from the error response and
   * the object's id.
   */
  protected[microflow] def handleFailure(mxObject: IDravivoObject)(oDataError: CallWithRetry.Result.ODataErrorResponse) {
    throw oDataError.userException(mxObject.getId);
  }

  private[microflow] def oDataService(mxObjectType: String): Either[String, ConsumedODataService] = {
    model.oDataServicesByEntityTypeName.get(mxObjectType)
      .toRight[String](s"No service was found for entity type '$mxObjectType'")
  }

  private def oDataEntity(mxObjectType: String): Either[String, ODataEntity] = {
    model.oDataEntitiesByEntityTypeName.get(mxObjectType)
      .toRight[String](s"'$mxObjectType' is not an external entity ")
  }

  private[microflow] def dravivoObject(microflow: Microflow): Option[DravivoObject] = {
    for {
      variable <- microflow.getScope.getVariable(objectVariableName)
      mxObject <- DravivoValue.toObject(variable)
      // A variable holding anything other than a DravivoObject also yields None, reported as an
      // empty variable.
      mxObject <- mxObject.as[DravivoObject]
    } yield mxObject
  }

  private def handleRefreshInClient(microflow: Microflow, mxObject: DravivoObject) {
    val context: IContext = microflow.getContext
    // Refresh happens only when the action asks for it and the context does not ignore it; the
    // class is refreshed by entity name, then the object by its id.
    if (refreshInClient && !ignoreRefreshInClient(context)) {
      context.internalState.onChange(mxObject)
      runtime.sendEvent(RefreshClassTopic,
        Context -> context,
        EntityName -> mxObject.getType)
      runtime.sendEvent(RefreshObjectTopic,
        Context -> context,
        Guid -> mxObject.getId.toLong)
    }
  }
}

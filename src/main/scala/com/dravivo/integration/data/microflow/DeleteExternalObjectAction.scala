/*
 * Deletes the remote OData object held in a microflow variable. The factory builds one action per
 * modelled delete, sharing one metrics holder and one local-to-remote identifier. The execute
 * method checks delete rights, sends an HTTP DELETE to the object's URI, counts a deletion on
 * success and passes errors to handleFailure. Once the call returns, it removes the object's
 * mapped remote keys and drops its variable from the microflow scope. consolidateWithLastChanges
 * marks the object as deleted in the given context.
 */
package com.dravivo.integration.data.microflow

import com.dravivo.basis.connectionbus.handler.RemoteKeyMapping
import com.dravivo.basis.action.Context
import com.dravivo.basis.action.user.DeleteAction
import com.dravivo.basis.component.{InternalCore, MxRuntime}
import com.dravivo.basis.objectmanagement.DravivoObject
import com.dravivo.http.ConsumedHttpResponse
import com.dravivo.integration.data.odata.CallWithRetry.Result.ODataErrorResponse
import com.dravivo.integration.data.odata.transformer.{LocalToRemoteIdentifier, LocalToRemoteIdentifierImpl}
import com.dravivo.integration.data.odata.{ConsumedODataService, HttpRequest, ODataEntity}
import com.dravivo.integration.data.{ActionMetrics, CallHandler}
import com.dravivo.integration.data.internal.IntegrationDataModel
import com.dravivo.integration.model.microflow.TypedActionFactory
import com.dravivo.integration.model.microflows.ModelDeleteExternalObject
import com.dravivo.integration.model.services.ModelHttpMethod
import com.dravivo.metrics.InternalMetrics
import com.dravivo.microflows.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.Microflow

/**
 * The base class receives the variable name and the refresh flag; the remote-key mapping and
 * identifier are kept here for the URI and the cleanup.
 */
class DeleteExternalObjectAction(
  core: InternalCore,
  runtime: MxRuntime,
  callHandler: CallHandler,
  remoteKeyMapping: RemoteKeyMapping,
  model: IntegrationDataModel,
  localToRemoteIdentifier: LocalToRemoteIdentifier,
  actionMetrics: ActionMetrics,
  objectVariableName: String,
  refreshInClient: Boolean
) extends ExternalObjectAction (
  runtime,
  model,
  objectVariableName,
  refreshInClient
) {

  /**
   * Fixed action name reported as "DeleteExternal".
   */
  override def name: String = "DeleteExternal"

  /**
   * Key mapping and scope cleanup run only after callHandler returns normally, so if the call or
   * handleFailure throws, the mapping and variable stay.
   */
  protected def execute(microflow: Microflow,
    service: ConsumedODataService,
    oDataEntity: ODataEntity,
    mxObject: DravivoObject
  ): Unit = {
    // Validate rights
    DeleteAction.validateSecurity(core, microflow.getContext, mxObject)

    // Construct request
    val request = HttpRequest(
      httpMethod = ModelHttpMethod.DELETE,
      uri     = uri(service, mxObject, localToRemoteIdentifier)
    )

    // Execute the request
    callHandler(microflow,
      service,
      request,
      (response: ConsumedHttpResponse) => {
        // Track invocation success
        actionMetrics.onObjectOperation(
          oDataEntity.dataStorageGuid, ActionMetrics.Deleted
        )
      },
      (oDataError: ODataErrorResponse) => {
        // Handle failure
        handleFailure(mxObject)(oDataError)
      }
    )

    // Delete mapped identifiers
    remoteKeyMapping.deleteRemotePKs(
      mxObject.getMetaObject.getModelGUID,
      Seq(mxObject.getId)
    )

    // Remove the deleted object's variable from the microflow scope
    microflow.getScope.removeVariable(objectVariableName)
  }

  /**
   * Records the deletion by the object's id, not by a change to its attributes.
   */
  override protected def consolidateWithLastChanges(context: Context, mxObject: DravivoObject): Unit = {
    context.markAsDeleted(Seq(mxObject.getId))
  }
}

object DeleteExternalObjectAction {

  /**
    * Create the factory for this type of action
    */
  def apply(core: InternalCore,
            runtime: MxRuntime,
            callHandler: CallHandler,
            remoteKeyMapping: => RemoteKeyMapping,
            model: IntegrationDataModel,
            metrics: InternalMetrics): TypedActionFactory[ModelDeleteExternalObject] = {
    // One factory instance is built per apply call, so every action it creates shares the same
    // metrics and identifier.
    new TypedActionFactory[ModelDeleteExternalObject] {
      // Lazy, so the by-name remoteKeyMapping is first evaluated here when doCreate first runs,
      // not when the factory is built.
      private lazy val localToRemoteIdentifier = new LocalToRemoteIdentifierImpl(
        remoteKeyMapping,
        model.oDataEntitiesByEntityTypeName
      )

      // Create the metrics object which will hold the various counters for the actions
      private val actionMetrics = new ActionMetrics(metrics)

      // Create the instance of this action with all info we have
      override def doCreate(action: ModelDeleteExternalObject): MicroflowAction = {
        // The by-name remoteKeyMapping is evaluated again on each doCreate call.
        new DeleteExternalObjectAction(
          core,
          runtime,
          callHandler,
          remoteKeyMapping,
          model,
          localToRemoteIdentifier,
          actionMetrics,
          action.deleteVariableName,
          action.refreshInClient
        )
      }
    }
  }
}

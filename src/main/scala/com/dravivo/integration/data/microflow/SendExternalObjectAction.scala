/*
 * Sends one object to a consumed OData service as a microflow action. Only the serialized changes
 * are sent: POST for a new object, PATCH for an existing one. The request goes to the call handler
 * with success and failure callbacks. On success for a new object, the Location header goes to
 * SaveRemoteKey, and a created or updated metric is recorded. The companion builds a factory whose
 * actions share one serializer, key saver and metrics instance.
 */
package com.dravivo.integration.data.microflow

import akka.http.scaladsl.model.headers
import com.dravivo.basis.action.Context
import com.dravivo.basis.connectionbus.handler.RemoteKeyMapping
import com.dravivo.basis.objectmanagement.DravivoObject
import com.dravivo.integration.data.odata.transformer.{LocalToRemoteIdentifier, LocalToRemoteIdentifierImpl}
import com.dravivo.integration.data.odata.{ConsumedODataService, HttpRequest, LogNodes}
import com.dravivo.integration.data.{ActionMetrics, CallHandler, ODataObjectSerializer, ODataObjectSerializerImpl}
import com.dravivo.integration.model.microflow.TypedActionFactory
import com.dravivo.integration.model.microflows.ModelSendExternalObject
import com.dravivo.integration.model.services.ModelHttpMethod
import com.dravivo.metrics.InternalMetrics
import com.dravivo.microflows.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.basis.component.MxRuntime
import com.dravivo.integration.data.internal.IntegrationDataModel
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.systemwideinterfaces.core.IDravivoObject.ObjectState

/**
 * Supplies the hooks execute and consolidateWithLastChanges. uri and handleFailure are inherited
 * from ExternalObjectAction.
 */
class SendExternalObjectAction(
    runtime: MxRuntime,
    callHandler: CallHandler,
    model: IntegrationDataModel,
    localToRemoteIdentifier: LocalToRemoteIdentifier,
    serializer: ODataObjectSerializer,
    saveRemoteKey: SaveRemoteKey,
    actionMetrics: ActionMetrics,
    objectVariableName: String,
    refreshInClient: Boolean)
    extends ExternalObjectAction(runtime, model, objectVariableName, refreshInClient) {

  override def name = "SendExternal"

  private val logger = runtime.getLogger(LogNodes.ODataConsume)

  protected def execute(microflow: Microflow, service: ConsumedODataService, oDataEntity: com.dravivo.integration.data.odata.ODataEntity, mxObject: DravivoObject): Unit = {
    val body = serializer.requestBody(microflow.getContext, service, oDataEntity, mxObject)

    // An empty body means the serializer found no changes, so no request is sent and no callback
    // or metric runs.
    if (body.isEmpty) {
      logger.debug("No call to the endpoint needed, because there are no changes")
    } else {
      // The URI is built through localToRemoteIdentifier, so an existing object is addressed by
      // its remote key.
      val method = if (mxObject.isNew) ModelHttpMethod.POST else ModelHttpMethod.PATCH
      val request = HttpRequest(method, uri(service, mxObject, localToRemoteIdentifier), body = body)

      // isNew is read when the response arrives, not when the request is built. The Created or
      // Updated choice therefore follows the object's state at that moment.
      def handleSuccess(mxObject: IDravivoObject)(response: com.dravivo.http.ConsumedHttpResponse): Unit = {
        // For a new object, the remote key from the Location header is stored
        // with the Dravivo identifier of the object.
        if (mxObject.isNew) {
          // Only the first Location header is used. Without one, no key is saved but the metric is
          // still recorded.
          response.headers.getFirst(headers.Location.name).foreach { h =>
            saveRemoteKey(h, mxObject.getId, oDataEntity)
          }
        }
        actionMetrics.onObjectOperation(oDataEntity.dataStorageGuid,
          if (mxObject.isNew) ActionMetrics.Created else ActionMetrics.Updated)
      }

      // The callbacks are partially applied to the object, so the handler only has to supply the
      // response.
      callHandler(microflow, service, request, handleSuccess(mxObject), handleFailure(mxObject))
    }
  }

  /**
   * Resets the object's tracked initial state and sets it back to NORMAL. It also marks the
   * object's id as committed in the context.
   */
  protected def consolidateWithLastChanges(context: Context, mxObject: DravivoObject): Unit = {
    mxObject.setInitialState()
    mxObject.setState(ObjectState.NORMAL)
    context.markAsCommitted(List(mxObject.getId))
  }
}

object SendExternalObjectAction {

  /**
   * remoteKeyMapping is by-name and passed on unevaluated, so each helper reads it at the point of
   * use.
   */
  def apply(
      runtime: MxRuntime,
      callHandler: CallHandler,
      remoteKeyMapping: => RemoteKeyMapping,
      model: IntegrationDataModel,
      metrics: InternalMetrics)
    : TypedActionFactory[ModelSendExternalObject] = new TypedActionFactory[ModelSendExternalObject] {

    // Declared with def: the serializer below gets one instance, and each doCreate call builds a
    // separate one.
    private def localToRemoteIdentifier = new LocalToRemoteIdentifierImpl(remoteKeyMapping, model.oDataEntitiesByEntityTypeName)

    private val serializer = new ODataObjectSerializerImpl(localToRemoteIdentifier)

    private val saveRemoteKey = new SaveRemoteKeyImpl(remoteKeyMapping)

    private val actionMetrics = new ActionMetrics(metrics)

    // Each action gets the shared serializer, key saver and metrics, plus the variable name and
    // refresh flag taken from the model action.
    override def doCreate(action: ModelSendExternalObject): MicroflowAction = new SendExternalObjectAction(
      runtime,
      callHandler,
      model,
      localToRemoteIdentifier,
      serializer,
      saveRemoteKey,
      actionMetrics,
      action.variableNameToBeSent,
      action.refreshInClient)
  }

}

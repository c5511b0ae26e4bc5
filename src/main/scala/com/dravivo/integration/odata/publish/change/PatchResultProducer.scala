/*
 * Handles an OData PATCH by giving ChangeWithBodyResultProducer its update-specific hooks: the
 * updatable capability, the model's update mode, the Updated metric, and the resource key taken
 * from the Patch operation. Only persistable entities get a changed object built from the
 * validated request; others pass on None. The success status follows the request's return
 * preference: 200 when a representation is asked for, 204 otherwise.
 */
package com.dravivo.integration.odata.publish.change

import akka.http.scaladsl.model.{StatusCode, StatusCodes}
import cats.implicits._
import com.dravivo.basis.action.Context
import com.dravivo.integration.data.odata.StatusErrorResponse
import com.dravivo.integration.data.odata.change.RetrieveResource
import com.dravivo.integration.data.odata.change.ValidatedChangeRequest
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.odata.{DataEntity, Patch, PreferReturn, PublishedODataService}
import com.dravivo.integration.model.rest.ModelChangeMode
import com.dravivo.integration.model.services.ModelHttpMethod
import com.dravivo.integration.odata.publish.ODataPublishMetrics.{Operation, Updated}
import com.dravivo.integration.odata.publish.{HttpRequest, ODataPublishMetrics}
import com.dravivo.integration.rest.publish.ResponseType
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.IDravivoObject

class PatchResultProducer(
    service: PublishedODataService,
    entitySetName: String,
    request: HttpRequest,
    operation: Patch,
    metrics: ODataPublishMetrics,
    protected val integration: InternalIntegration,
    protected val logger: ILogNode,
    retrieveResource: RetrieveResource
) extends ChangeWithBodyResultProducer(service, entitySetName, request, metrics, operation, retrieveResource) {

  override protected val modelMethod: ModelHttpMethod = ModelHttpMethod.PATCH
  override protected val changeMethod: ChangeRequest.Method = ChangeRequest.Method.Patch

  override protected def hasCapability(entity: DataEntity): Boolean = entity.updatable

  override protected def modelChangeMode(entity: DataEntity): ModelChangeMode = entity.model.updateMode

  override protected def metricsOperation: Operation = Updated

  override protected def produceChangedObjectIfPossible(
      context: Context,
      entity: DataEntity,
      validatedRequest: ValidatedChangeRequest
  ): Either[ResponseType, Option[IDravivoObject]] = {
    // Non-persistable entities have no stored object to change, so skipping produceChangedObject
    // yields Right(None) instead of an error.
    if (entity.isPersistable) {
      produceChangedObject(context, entity, validatedRequest).map(mxObject => Some(mxObject))
    } else {
      None.asRight
    }
  }

  protected def getInitialObject(
      context: Context,
      entity: DataEntity
  ): Either[StatusErrorResponse, IDravivoObject] =
    // The key comes from the parsed Patch operation, while the delete producer receives its key as
    // a constructor argument.
    retrieveObjectByResourceKey(context, entity, operation.resourceKey)

  /**
   * Example: a Prefer of return=representation gives 200 OK, so a body can follow; any other
   * PreferReturn value falls to 204 No Content.
   */
  protected def statusCode: StatusCode = operation.preferReturn match {
    case PreferReturn.Representation => StatusCodes.OK
    case _                           => StatusCodes.NoContent
  }
}

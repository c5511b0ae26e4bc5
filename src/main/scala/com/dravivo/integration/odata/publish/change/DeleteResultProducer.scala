/*
 * Handles an OData DELETE by filling in ChangeResultProducer's hooks with delete-specific choices:
 * the deletable capability, the model's delete mode and a 204 status. The shared execute flow then
 * does the work. For a persistable entity, the stored object is first looked up by the resource
 * key, and a failed lookup becomes an invalid response. Non-persistable entities go to execute
 * with no object. On success a Deleted metric is recorded and an empty 204 is returned; a
 * UserException becomes a validation error, and any other throwable is logged as an error and
 * returned as a 500.
 */
package com.dravivo.integration.odata.publish.change

import akka.http.scaladsl.model.{StatusCode, StatusCodes}
import cats.implicits._
import com.dravivo.basis.action.Context
import com.dravivo.integration.data.odata.change.RetrieveResource
import com.dravivo.integration.data.odata.{HttpResponse, StatusErrorResponse}
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.odata.{DataEntity, PublishedODataService, ResourceKey}
import com.dravivo.integration.model.rest.ModelChangeMode
import com.dravivo.integration.model.services.ModelHttpMethod
import com.dravivo.integration.odata.publish.ODataPublishMetrics.Deleted
import com.dravivo.integration.odata.publish.{HttpRequest, ODataPublishMetrics}
import com.dravivo.integration.rest.publish.{InternalServerErrorResponse, InvalidResponse, ResponseType, ValueResponse}
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.{IDravivoObject, UserException}

class DeleteResultProducer(
    service: PublishedODataService,
    entitySetName: String,
    request: HttpRequest,
    metrics: ODataPublishMetrics,
    protected val resourceKey: ResourceKey,
    protected val integration: InternalIntegration,
    protected val logger: ILogNode,
    retrieveResource: RetrieveResource
) extends ChangeResultProducer(service, request, entitySetName, retrieveResource) {
  protected val modelMethod: ModelHttpMethod = ModelHttpMethod.DELETE
  protected val changeMethod: ChangeRequest.Method = ChangeRequest.Method.Delete

  protected def hasCapability(entity: DataEntity): Boolean = entity.deletable

  override protected val statusCode: StatusCode = StatusCodes.NoContent

  override protected def modelChangeMode(entity: DataEntity): ModelChangeMode = entity.model.deleteMode

  protected def getInitialObject(
      context: Context,
      entity: DataEntity
  ): Either[StatusErrorResponse, IDravivoObject] =
    retrieveObjectByResourceKey(context, entity, resourceKey)

  protected def handle(entity: DataEntity, context: Context): HttpResponse.HttpResponse[ResponseType] = {
    // Non-persistable entities have no stored object to look up
    val persistableObject =
      if (entity.metaObject.isPersistable) {
        // A lookup failure stays a Left and so stops the delete; a found object is wrapped in Some
        // so both branches give the same Either type.
        getInitialObject(context, entity).map(mxObject => Some(mxObject))
      } else {
        None.asRight
      }

    // The Left becomes an InvalidResponse using the request's accept type; the Right, Some object
    // or None, goes to execute, partially applied here.
    persistableObject.fold(
      errorResponse => HttpResponse(InvalidResponse(errorResponse, accept)),
      execute(entity, context)
    )
  }

  protected def coreChangeAction(context: Context, mxObject: IDravivoObject): Unit =
    integration.core.delete(context, mxObject)

  protected def successResponse(
      entity: DataEntity,
      context: Context,
      maybeObject: Option[IDravivoObject]
  ): ResponseType = {
    // The metric is keyed by the entity's model GUID and counted only on this success path.
    metrics.onObjectOperation(entity.metaObject.getModelGUID, Deleted)
    ValueResponse(None, successHeaders(context, maybeObject, entity), StatusCodes.NoContent)
  }

  protected def throwableToErrorResponse(
      throwable: Throwable,
      context: Context,
      entity: DataEntity
  ): ValueResponse = {
    throwable match {
      // A UserException is treated as an expected refusal: it is logged only at trace level and
      // answered with the generic validation error, not a 500.
      case e: UserException =>
        logger.trace(e)
        failureResponse(context)
      // Any other failure is logged as an error, and its message is sent back in a 500 body.
      case e =>
        logger.error(e)
        InternalServerErrorResponse(e.getMessage, accept, errorHeaders)
    }
  }

  /**
   * The message is fixed text, and includeUserLanguage is turned off.
   */
  protected def failureResponse(context: Context) =
    validationErrorResponse(context, "Could not delete this entity", Nil, includeUserLanguage = false)

  def validationErrorResponseStatusCode: StatusCode = StatusCodes.BadRequest
}

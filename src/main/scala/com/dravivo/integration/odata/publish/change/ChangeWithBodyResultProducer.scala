/*
 * Handles OData change requests that carry a JSON body: it parses and validates the body, lets a
 * subclass decide whether to produce a changed object, applies member changes to it, and turns the
 * outcome into an HTTP response. Each step returns an Either, so the first failing step becomes
 * the response and later steps are skipped. Exceptions raised while applying changes are mapped by
 * their cause to a 422 or a 500 response. When the client prefers a representation, the stored
 * object is read again and written as OData 4.01 JSON.
 */
package com.dravivo.integration.odata.publish.change

import java.io.Writer

import akka.http.scaladsl.model.{StatusCode, StatusCodes}
import cats.data.NonEmptyList
import cats.implicits._
import com.dravivo.basis.action.Context
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.IntegrationConstants
import com.dravivo.integration.data.odata._
import com.dravivo.integration.data.odata.HttpResponse
import com.dravivo.integration.data.odata.change._
import com.dravivo.integration.data.odata.query.ODataQuery
import com.dravivo.integration.data.odata.representation.{ContextUrl, ODataResponseContext}
import com.dravivo.integration.data.odata.serialization.ODataSerialization
import com.dravivo.integration.model.odata._
import com.dravivo.integration.odata.publish.change.ChangeRequest.Method
import com.dravivo.integration.odata.publish.uriparser.HttpRequestExtension._
import com.dravivo.integration.odata.publish.ODataAccept.RichAcceptHeader
import com.dravivo.integration.odata.publish.{HttpRequest, ODataPublishMetrics}
import com.dravivo.integration.odata.publish.query.DravivoObjectSource
import com.dravivo.integration.odata.publish.representation.Representation
import com.dravivo.integration.rest.publish._
import com.dravivo.integration.util.ThrowableUtil._
import com.dravivo.integration.util.UriUtil
import com.dravivo.systemwideinterfaces.core.{IDravivoObject, UserException}

import scala.util.Try

private[change] abstract class ChangeWithBodyResultProducer(
  service: PublishedODataService,
  entitySetName: String,
  request: HttpRequest,
  metrics: ODataPublishMetrics,
  operation: ChangeOperationWithBody,
  retrieveResource: RetrieveResource
) extends ChangeResultProducer(service, request, entitySetName, retrieveResource) {
  /**
   * Shared with subclasses, which apply member changes through it; built once per producer from
   * the integration component and logger.
   */
  protected val changer = new ChangerImpl(integration.component, logger)
  private val referenceSetChanger = new ReferenceSetChangerImpl(retrieveResource)
  /**
   * Turns the validated request into concrete member changes against a given object, using the
   * reference-set changer for reference members.
   */
  private val collectChanges = new CollectChanges(retrieveResource, referenceSetChanger)

  protected def metricsOperation: ODataPublishMetrics.Operation

  /**
   * Validation and object production short-circuit: a Left response from either is wrapped as the
   * final HttpResponse. A Right value, which may hold no object, is passed to the parent's
   * execute.
   */
  def handle(entity: DataEntity, context: Context): HttpResponse.HttpResponse[ResponseType] = {
    val response = for {
      validatedRequest <- validate(context, entity)
      maybeObject <- produceChangedObjectIfPossible(context, entity, validatedRequest)
    } yield maybeObject

    response
      .leftMap(r => HttpResponse[ResponseType](r))
      .map(execute(entity, context))
      .merge
  }

  /**
   * Subclasses decide whether an object is produced; None leads successResponse to send a value
   * response with no object.
   */
  protected def produceChangedObjectIfPossible(
    context: Context,
    entity: DataEntity,
    validatedRequest: ValidatedChangeRequest
  ): Either[ResponseType, Option[IDravivoObject]]

  /**
   * Failing to get the initial object yields an InvalidResponse, rejected changes yield a 422, and
   * exceptions from applying them go through throwableToErrorResponse. On success the initial
   * object is returned after changeMembers has run on it.
   */
  protected def produceChangedObject(
    context: Context,
    entity: DataEntity,
    validatedRequest: ValidatedChangeRequest
  ): Either[ResponseType, IDravivoObject] = {
    for {
      initialObject <- getInitialObject(context, entity).leftMap(InvalidResponse(_, accept, errorHeaders))
      validatedChanges = collectChanges(service, entity, context, validatedRequest, initialObject)
      // A plain message or a detail on one member gives the 422.
      changes <- validatedChanges
        .leftMap(_.fold(UnprocessableResponse(_, accept, errorHeaders),
          detail => UnprocessableResponse(detail.message, Seq(detail), accept, errorHeaders)))
      // Try captures non-fatal exceptions from changeMembers so they become a Left response
      // instead of escaping handle.
      changeAttempt = Try(changer.changeMembers(context, initialObject, changes))
      _ <- changeAttempt
        .toEither
        .leftMap(throwableToErrorResponse(_, context, entity))
    } yield initialObject
  }

  /**
   * Commits the object through the core; the explicit () discards the commit result.
   */
  protected def coreChangeAction(context: Context, mxObject: IDravivoObject): Unit = {
    integration.core.commit(context, mxObject)
    ()
  }

  /**
   * The metric is recorded for every outcome, before the response type is chosen.
   */
  protected def successResponse(entity: DataEntity, context: Context, maybeObject: Option[IDravivoObject]): ResponseType = {
    metrics.onObjectOperation(entity.metaObject().getModelGUID, metricsOperation)
    maybeObject match {
      // The object is retrieved again so the response reflects its stored state
      case Some(mxObject) if operation.preferReturn == PreferReturn.Representation =>
        // The object is looked up by its id, and that lookup is what the writer serializes.
        val newValueForMxObject = integration.core.retrieveId(context, mxObject.getId)
        val writerFunction = (writer: Writer) => objectWriter(context, newValueForMxObject, writer, entity)
        // Headers are built from the object in hand, not from the re-retrieved one.
        WritingResponse(writerFunction, statusCode, headers = successHeaders(context, Some(mxObject), entity))

      case _ =>
        ValueResponse(None, successHeaders(context, maybeObject, entity), statusCode = statusCode)
    }
  }

  override protected def successHeaders(context: Context, mxObject: Option[IDravivoObject], entity: DataEntity): HttpHeaders = {
    val headers = super.successHeaders(context, mxObject, entity)
    // Content-Type is added whenever a representation is preferred, even when no object is present
    // and the body is empty.
    headers.concat(new HttpHeaders(Option.when(operation.preferReturn == PreferReturn.Representation)(HttpHeaders.`Content-Type` -> "application/json").toVector))
  }

  protected def throwableToErrorResponse(throwable: Throwable, context: Context, entity: DataEntity): ResponseType = {
    // Cases are tried in order, so a UserException carrying validation feedback must come before
    // the general UserException case. Update-failure info gives a 422 with details, and
    // data-validation, security and unsupported-operation causes give a 422 with none. Other
    // UserExceptions give a 500 with their message, and anything else gives a generic 500.
    throwable match {
      case CausedByUpdateFailureInfo(info) =>
        logger.trace("The request is invalid", throwable)
        validationErrorResponse(context, ValidationErrorDetails(entity, info))

      case CausedByDataValidationRuntimeException(_) =>
        logger.trace("The request failed data validation", throwable)
        failureResponse(context)

      case CausedBySecurityRuntimeException(_) =>
        logger.trace(throwable)
        failureResponse(context)

      case CausedByUnsupportedOperationException(_) =>
        logger.trace("The request is invalid", throwable)
        failureResponse(context)

      case CausedByUserException(userException: UserException) if Option(userException.getDataValidationFeedback).isDefined =>
        logger.trace(throwable)
        val dataValidationFeedback = userException.getDataValidationFeedback
        val errorDetails = ValidationErrorDetails(entity, List(dataValidationFeedback))
        validationErrorResponse(context, "Validation failed", errorDetails, includeUserLanguage = true)

      case CausedByUserException(cause) =>
        logger.error(throwable)
        InternalServerErrorResponse(cause.getMessage, accept, errorHeaders)

      case other =>
        logger.error(other)
        InternalServerErrorResponse("Internal server error", accept, errorHeaders)
    }
  }

  /**
   * A 422 with an empty detail list, built through the private two-argument overload.
   */
  protected def failureResponse(context: Context): ValueResponse = {
    validationErrorResponse(context, Nil)
  }

  /**
   * 422 Unprocessable Entity; declared as a public def so that subclasses can override it.
   */
  def validationErrorResponseStatusCode: StatusCode = StatusCodes.UnprocessableEntity

  /**
   * andThen runs validation only after parsing succeeds, so dataTypes, being a def, is computed
   * only then. Parse errors become an InvalidResponse, and the non-empty list of validation errors
   * becomes a 422.
   */
  private def validate(context: Context, entity: DataEntity): Either[ValueResponse, ValidatedChangeRequest] = {
    def toResponse(details: NonEmptyList[ErrorDetail]): ValueResponse = {
      validationErrorResponse(context, details.toList)
    }
    def dataTypes = DataTypesForDataEntity(context, entity, operation.supportsSettingKey)

    JsonChangesParser(operation.body)
      .map(ChangeRequest(changeMethod, _))
      .leftMap(InvalidResponse(_, accept, errorHeaders))
      .andThen(ChangeRequestValidation.validate(_, dataTypes).leftMap(toResponse))
      .map(ValidatedChangeRequest.apply)
      .toEither
  }

  private def objectWriter(context: Context, mxObject: IDravivoObject, writer: Writer, entity: DataEntity): Unit = {
    // An empty query string, so the entry is built with no query options.
    val oDataQuery = ODataQuery(entity, "")
    val representation = new Representation(integration, service, context, metrics, oDataQuery)
    val entry = representation.entry(
      entity,
      new DravivoObjectSource(integration, context, entity, mxObject))

    // The base URI is the request's root URL joined with the OData handler path.
    val baseUri = UriUtil.concat(request.rootUrl(integration.http), IntegrationConstants.ODataHandler)
    val responseContext: ODataResponseContext = ODataResponseContext(
      baseUri,
      service.model.path,
      accept.metadata,
      entitySet => ContextUrl(entitySet, entity, true))
    ODataSerialization.json(OData4Version.FourZeroOne)(entry, responseContext, writer)
  }

  private def validationErrorResponse(
    context: Context,
    errorDetails: Seq[ErrorDetail]
  ): ValueResponse = {
    // Only Patch reads as "update"; any other method reads as "insert", for example "Could not
    // insert the entity with the given values".
    val action = if (changeMethod == Method.Patch) "update" else "insert"
    validationErrorResponse(
      context,
      message = s"Could not $action the entity with the given values",
      errorDetails = errorDetails,
      includeUserLanguage = false)
  }
}

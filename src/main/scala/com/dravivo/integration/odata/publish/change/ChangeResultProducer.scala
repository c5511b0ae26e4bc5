/*
 * Handles OData change requests (PATCH, POST, DELETE) against one entity set of a published
 * service. The companion factory picks a concrete producer from the operation kind, and the
 * abstract base finds the entity by path, runs access and capability checks, then passes control
 * to the subclass's `handle`. A change runs in one of two ways: through a configured microflow,
 * which gets the changed object and optionally an HTTP request object read from the body, or
 * through a core action on the source object. Thrown errors, validation messages left on the
 * context and unsupported change modes become error responses; success builds the subclass's
 * response.
 */
package com.dravivo.integration.odata.publish.change

import java.io.InputStream
import java.util.Locale

import akka.http.scaladsl.model.{StatusCode, StatusCodes}
import akka.http.scaladsl.model.headers.Accept
import com.dravivo.basis.action.Context
import com.dravivo.basis.util.DataType
import com.dravivo.basis.value.{DravivoValue, ObjectValue}
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.data.odata.HttpResponse.{HttpResponse, RichHttpResponse}
import com.dravivo.integration.data.odata.change.RetrieveResource
import com.dravivo.integration.data.odata.serialization.ODataErrorRepresentation
import com.dravivo.integration.data.odata.{ErrorDetail, HttpResponse, StatusErrorResponse}
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.constants.SystemModuleConstants
import com.dravivo.integration.model.internal.ProjectSecurity
import com.dravivo.integration.model.odata._
import com.dravivo.integration.model.rest._
import com.dravivo.integration.model.services.ModelHttpMethod
import com.dravivo.integration.odata.publish._
import com.dravivo.integration.odata.publish.ODataAccept._
import com.dravivo.integration.odata.publish.query.RestResultProducer
import com.dravivo.integration.odata.publish.uriparser.HttpRequestExtension._
import com.dravivo.integration.rest.publish._
import com.dravivo.integration.util.ModelMicroflowUtil._
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.{IDataType, ILanguage, IDravivoObject}

import scala.jdk.CollectionConverters._
import scala.util.Try
import cats.implicits._
import com.dravivo.integration.model.services.ModelHttpMethod.{PATCH, POST}

object ChangeResultProducer {
  def apply(request: HttpRequest, query: ODataChange, metrics: ODataPublishMetrics, integration: InternalIntegration, logger: ILogNode, retrieveResource: RetrieveResource): ChangeResultProducer =
    // Dispatches on the operation's runtime type; only the DELETE producer receives a resource key
    // here.
    query.operation match {
      case patch: Patch => new PatchResultProducer(query.service, query.entitySetName, request, patch, metrics, integration, logger, retrieveResource)
      case post: Post => new PostResultProducer(query.service, query.entitySetName, request, post, metrics, integration, logger, retrieveResource)
      case delete: Delete => new DeleteResultProducer(query.service, query.entitySetName, request, metrics, delete.resourceKey, integration, logger, retrieveResource)
    }
}

abstract class ChangeResultProducer(service: PublishedODataService, request: HttpRequest, entitySetName: String, retrieveResource: RetrieveResource) extends RestResultProducer {

  protected val integration: InternalIntegration
  protected val logger: ILogNode
  protected val modelMethod: ModelHttpMethod
  protected val changeMethod: ChangeRequest.Method

  /**
   * Error responses carry the error-representation language by default; validation errors can
   * override this with the user's language.
   */
  protected val errorHeaders: HttpHeaders = HttpHeaders((HttpHeaders.`Content-Language`, ODataErrorRepresentation.errorLanguage))
  /**
   * Accept header resolved for the model's OData version; it is always present and is passed to
   * every error response.
   */
  protected val accept: Option[Accept] = Some(request.headers.accept(service.model.oDataVersion))

  /**
   * Evaluated on each call, so it reflects the user's language at that moment, including a
   * language just set by microflowParameters.
   */
  protected val languageCode: Context => String = { context => integration.userManager.getLanguage(context).getCode }

  /**
   * Checks run in order: a missing entity and missing metadata access both give the same not-found
   * response, microflow access gives forbidden, then capability. A user without microflow access
   * gets 403 even when the method would also be disallowed.
   */
  override def produce(context: Context): HttpResponse[ResponseType] = {
    val maybeEntity = service.entities.find(_.model.path == entitySetName)
    maybeEntity match {
      case None => HttpResponse(resourceNotFound)
      case Some(entity) =>
        if (!entity.hasMetaDataAccess(context))
          HttpResponse(resourceNotFound)
        else if(!hasMicroflowAccess(entity, context))
          HttpResponse(forbidden)
        else if (hasCapability(entity))
          handle(entity, context)
        else
          HttpResponse(methodNotAllowed(entity))
    }
  }

  protected def getInitialObject(context: Context, entity: DataEntity): Either[StatusErrorResponse, IDravivoObject]

  protected def hasCapability(entity: DataEntity): Boolean

  protected def modelChangeMode(entity: DataEntity): ModelChangeMode

  protected def handle(entity: DataEntity, context: Context): HttpResponse[ResponseType]

  /**
   * Any retrieval failure is wrapped as a 404 StatusErrorResponse carrying the retriever's error
   * value.
   */
  protected def retrieveObjectByResourceKey(context: Context, entity: DataEntity, resourceKey: ResourceKey): Either[StatusErrorResponse, IDravivoObject] =
    retrieveResource.retrieveObjectByResourceKey(context, entity, resourceKey)
      .leftMap(StatusErrorResponse(StatusCodes.NotFound, _))
      .toEither

  /**
   * Returns a function that subclasses apply once they have the initial object (or none).
   * Microflow mode runs with or without an object; change-source mode needs one; any other
   * combination yields failureResponse. Afterwards a Right(()) is replaced by successResponse and
   * a Left is kept, and merge collapses both into one response.
   */
  protected def execute(entity: DataEntity, context: Context): Option[IDravivoObject] => HttpResponse[ResponseType] = { maybeObject =>
    val executionResult = modelChangeMode(entity) match {
      case mode: ModelCallMicroflowToChange => callMicroflow(context, mode.microflow, entity, maybeObject)
      case
        _: ModelChangeSource if maybeObject.isDefined => changeSource(entity, context, maybeObject.get)
      case _ => HttpResponse(failureResponse(context).asLeft)
    }

    executionResult.mapBoth(_.map(_ => successResponse(entity, context, maybeObject)).merge)
  }

  /**
   * Parameter building may read the request body, so the result stays wrapped in HttpResponse. A
   * thrown error becomes an error response; a microflow that finishes but leaves entries in the
   * context's validation list still fails, with a validation error response.
   */
  protected def callMicroflow(context: Context, microflowName: String, entity: DataEntity, maybeMxObject: Option[IDravivoObject]): HttpResponse[Either[ResponseType, Unit]] =
    microflowParameters(context, microflowName, maybeMxObject).mapBoth { parameters =>
      integration.executeMicroflow(
        context,
        microflowName,
        parameters,
        true
      ).fold(
        throwable => throwableToErrorResponse(throwable, context, entity).asLeft,
        _ => Either.cond(
          context.getDataValidationList.isEmpty,
          (),
          validationErrorResponse(context, entity)
        )
      )
    }

  protected def changeSource(entity: DataEntity, context: Context, mxObject: IDravivoObject): HttpResponse[Either[ResponseType, Unit]] =
    // Try catches any non-fatal exception from the subclass's core action and turns it into an
    // error response instead of letting it escape.
    HttpResponse(Try(coreChangeAction(context, mxObject)).
      fold(
        throwableToErrorResponse(_, context, entity).asLeft,
        _ => ().asRight
      )
    )

  protected def coreChangeAction(context: Context, mxObject: IDravivoObject): Unit

  protected def statusCode: StatusCode

  protected def successHeaders(context: Context, mxObject: Option[IDravivoObject], entity: DataEntity): HttpHeaders =
    // No extra headers by default; subclasses override this to add, for example, headers about the
    // changed object.
    HttpHeaders()
  protected def successResponse(entity: DataEntity, context: Context, maybeObject: Option[IDravivoObject]): ResponseType

  protected def failureResponse(context: Context): ValueResponse

  protected def resourceNotFound: ResponseType =
    ResourceNotFoundResponse(accept, errorHeaders)

  protected def throwableToErrorResponse(throwable: Throwable, context: Context, entity: DataEntity): ResponseType

  protected def forbidden: ResponseType =
    ForbiddenResponse(s"No access to resource '$entitySetName'", accept, errorHeaders)

  protected def validationErrorResponseStatusCode: StatusCode

  /**
   * Uses every validation message collected on the context as error details, with the user's
   * language as Content-Language.
   */
  protected def validationErrorResponse(context: Context, entity: DataEntity): ValueResponse = {
    val errorDetails = ValidationErrorDetails(entity, context.getDataValidationList.asScala.toList)
    validationErrorResponse(context, "Validation failed", errorDetails, includeUserLanguage = true)
  }

  protected def validationErrorResponse(context: Context, message: String, errorDetails: Seq[ErrorDetail], includeUserLanguage: Boolean): ValueResponse = {
    // With includeUserLanguage the default Content-Language is replaced by the user's language
    // code.
    val headers = if (includeUserLanguage)
      errorHeaders.overrideWith(userLanguageHeaders(context))
    else
      errorHeaders
    InvalidResponse(
      StatusErrorResponse(validationErrorResponseStatusCode, message, errorDetails),
      accept,
      headers
    )
  }

  private def userLanguageHeaders(context: Context): HttpHeaders =
    // Converts the language code to header form, e.g. "en_US" becomes "en-US".
    HttpHeaders((HttpHeaders.`Content-Language`, languageCode(context).replace('_', '-')))

  private def hasMicroflowAccess(entity: DataEntity, context: Context): Boolean =
    // Only microflow-based changes need a permission check; other change modes always pass. The
    // microflow is looked up by name and checked against project security for the context's user.
    modelChangeMode(entity) match {
      case ModelCallMicroflowToChange(microflowName) =>
        val microflow = integration.componentStore.microflows(microflowName)
        val access = new ProjectSecurity(integration.projectStore.getSecurity).hasAccess(context, microflow)
        if (!access) {
          logger.debug(s"The user does not have access to microflow '$microflowName'")
        }
        access
      case _ => true
    }

  // Applies the request's preferred language to the current user, then binds the changed object
  // and, if the microflow expects one, the HTTP request object (read from the body) as parameters.
  private def microflowParameters(context: Context, microflow: String, maybeMxObject: Option[IDravivoObject]): HttpResponse[Map[String, Option[DravivoValue]]] = {
    context.getCurrentUserObjectOpt
      .map((_, LanguageHeaderParser(request.headers)))
      .foreach { case (userObject, userLanguages) =>
        integration.languages.getLanguage(userLanguages)
          .foreach((selectedLanguage: ILanguage) =>
            userObject.setValue(context, "System.User_Language", selectedLanguage.getDravivoObject.getId))
      }

    val parameterTypes = integration.microflowEngine.getMicroflowInputParameterTypes(microflow)

    // Binds the changed object to every Object-typed parameter whose entity type matches the
    // object's type. The result is None when there is no object, which leaves it out of the
    // parameters.
    val objectParameter = maybeMxObject.map(mxObject =>
      parameterTypes.collect {
        case (name, dataType: DataType) if dataType.dataTypeEnum() == IDataType.DataTypeEnum.Object
          && dataType.objectType().contains(mxObject.getType) =>
          name -> Some(ObjectValue(mxObject))
      }
    )

    // Only the first parameter typed as the system HTTP request entity is bound. Its value is
    // built from the request body stream inside HttpResponse.fromBody.
    val httpRequestParameter = parameterTypes.collectFirst {
      case (name, dataType: DataType) if dataType.dataTypeEnum() == IDataType.DataTypeEnum.Object
        && dataType.objectType().contains(SystemModuleConstants.HTTP_REQUEST) =>
        HttpResponse.fromBody {
          inputStream: InputStream => name -> Some(ObjectValue(request.toHttpRequestObject(integration.core, context, inputStream)))
        }
    }

    httpRequestParameter match {
      // Object parameters are appended after the HTTP request parameter. If both use the same
      // name, the object binding wins.
      case Some(httpResponse) => httpResponse.mapBoth(param => Map(param) ++ objectParameter.getOrElse(Map()))
      case None => HttpResponse(objectParameter.getOrElse(Map()))
    }
  }

  private def methodNotAllowed(entity: DataEntity): ValueResponse = {
    // GET is always listed, then PATCH, POST and DELETE according to the entity's flags. For
    // example, an updatable-only entity yields GET, PATCH.
    val allowedMethods = (ModelHttpMethod.GET :: Nil) ++
      Option.when(entity.updatable)(PATCH) ++
      Option.when(entity.insertable)(POST) ++
      Option.when(entity.deletable)(ModelHttpMethod.DELETE)

    // Uppercasing with Locale.ROOT keeps the method name independent of the server's default
    // locale.
    MethodNotAllowedResponse(modelMethod.stringValue.toUpperCase(Locale.ROOT), accept, allowedMethods, errorHeaders)
  }
}

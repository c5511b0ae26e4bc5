/*
 * Serves requests to the app's published OData services. handle trims the request path, reads the
 * query string into a map and lets ODataPathParser find the service and what is asked.
 * authenticate then yields either a refusal or a context, and producer picks, by HTTP method and
 * parsed path, the result producer that writes the answer. GET of the service root, $metadata or a
 * query, single-step POST, PATCH and DELETE changes, and POST to an unbound action are served;
 * anything else is a 404. The companion builds a module only when some service is published.
 */
package com.dravivo.integration.odata.publish

import akka.actor.ActorSystem
import akka.http.scaladsl.model.StatusCodes.{BadRequest, MethodNotAllowed, NoContent, NotFound}
import com.dravivo.integration.data.odata.change.RetrieveResourceImpl
import com.dravivo.integration.odata.publish.change.ChangeResultProducer
import spray.json.{JsValue, JsonParser}
import akka.http.scaladsl.model.Uri
import com.dravivo.basis.action.Context
import com.dravivo.basis.session.{Languages, Session}
import com.dravivo.datastorage.DataStorageExt
import com.dravivo.datastorage.utils.Converters
import com.dravivo.http.internal.InternalHttp
import com.dravivo.integration.IntegrationConstants
import com.dravivo.integration.data.internal.InternalIntegrationDataShared
import com.dravivo.integration.data.odata.HttpResponse.HttpResponse
import com.dravivo.integration.data.odata.{ErrorDetail, ODataException, StatusErrorResponse, HttpResponse => Response}
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.odata._
import com.dravivo.integration.odata.publish.ODataAccept._
import com.dravivo.integration.odata.publish.ODataPathParser._
import com.dravivo.integration.odata.publish.query._
import com.dravivo.integration.odata.publish.uriparser.ODataUriPackratParser
import com.dravivo.integration.rest.publish._
import com.dravivo.integration.util.ThrowableUtil.CausedByUserException
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import com.dravivo.metrics.InternalMetrics
import com.dravivo.systemwideinterfaces.core.ISession

import java.nio.charset.StandardCharsets
import java.util.Base64

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

/**
 * The published OData services of the app: parses each request below odata/, authenticates its
 * user for the service, and picks the producer of the answer.
 */
class ODataModule(val integration: InternalIntegration, val languages: Languages, val services: List[PublishedODataService],
                  val logger: ILogNode)
                 (implicit val actorSystem: ActorSystem) extends ServiceModule {

  /**
   * One URI parser for the module's lifetime, built over the fixed list of services it resolves
   * paths against.
   */
  private val parser = new ODataUriPackratParser(services)

  /**
   * Change metrics; this one instance goes to every ChangeResultProducer.
   */
  val metrics = new ODataPublishMetrics(new InternalMetrics)

  /** The data storage and its converters, as the query step reads them. */
  val dataShared: InternalIntegrationDataShared = new InternalIntegrationDataShared {
    def runtime = integration.runtime
    def http: InternalHttp = integration.http
    // A new InternalMetrics on each call, not the instance held by metrics.
    def metrics: InternalMetrics = new InternalMetrics
    def dataStorage: DataStorageExt = integration.component.dataStorage
    def dataStorageConverters: Converters = Converters
  }

  def handle(request: IMxRuntimeRequest, response: IMxRuntimeResponse, activeSession: () => Option[Session]): Try[RestQueryHandler] = {
    val httpRequest = HttpRequest(request)
    // The leading slash is removed first so the handler prefix can match at the start; a path
    // without that prefix is passed to the parser unchanged.
    val path = request.getResourcePath().stripPrefix("/").stripPrefix(IntegrationConstants.ODataHandler)
    // No query string gives an empty map; a repeated key keeps only one value.
    val query = Option(request.getHttpServletRequest().getQueryString).map(q => Uri.Query(q).toMap).getOrElse(Map.empty[String, String])
    // A failed parse returns as the Failure of this Try, carrying the parser's 404 or 400, and no
    // authentication takes place.
    ODataPathParser(parser, path, query, logger).map { parsed =>
      val service = parsed.fold(_.service, _.service)
      authenticate(httpRequest, service) match {
        // A refusal carries no context, and no producer for the parsed path is built.
        case Left(refusal) => RestQueryHandler(None, RestResultProducer(refusal))
        case Right(context) => RestQueryHandler(Some(context), producer(httpRequest, parsed))
      }
    }
  }

  private def producer(request: HttpRequest, parsed: Either[ODataPath, ODataQueryPath]): RestResultProducer =
    (request.method, parsed) match {
      case ("GET", Left(ODataServicePath(service))) => new ServiceDocumentProducer(this, request, service)
      case ("GET", Left(ODataMetadataPath(service))) => new MetadataProducer(this, request, service)
      case ("GET", Right(queryPath)) => new QueryResultProducer(this, request, queryPath)
      case ("POST", Left(ODataUnboundActionPath(service, name))) => action(request, service, name)
      // Changes reach only an entity set or one keyed entity; a resource path of more than one
      // step falls to the last case.
      case (method @ ("POST" | "PATCH" | "DELETE"), Right(queryPath)) if queryPath.resourcePath.length == 1 =>
        val step = queryPath.resourcePath.head
        val prefer = PreferReturn(request.headers.get("Prefer"))
        // POST needs an empty collection navigation, while PATCH and DELETE need a key predicate;
        // for example, a DELETE on the whole set throws 405.
        val operation = (method, step.collectionNavigation) match {
          case ("POST", EmptyExp) => Post(body(request), prefer)
          case ("PATCH", key: KeyPredicate) => Patch(ResourceKey(key), body(request), prefer)
          case ("DELETE", key: KeyPredicate) => Delete(ResourceKey(key))
          case _ => throw ODataException(StatusErrorResponse(MethodNotAllowed, s"Method not allowed '${step.name}'."))
        }
        ChangeResultProducer(request, ODataChange(queryPath.service, step.name, operation), metrics, integration, logger,
          new RetrieveResourceImpl(dataShared, logger))
      // Any other combination is a 404, naming the service path for a non-query path or the last
      // resource step for a query.
      case (_, p) => throw ODataException(StatusErrorResponse(NotFound, s"Resource not found for the segment '${p.fold(_.service.model.path, _.resourcePath.last.name)}'."))
    }

  /**
   * An unbound action runs its microflow and answers 204; a user exception of the microflow is a 400
   * with its message as the detail, any other failure a 500.
   */
  private def action(request: HttpRequest, service: PublishedODataService, name: String): RestResultProducer = new RestResultProducer {
    def produce(context: Context): HttpResponse[ResponseType] = Response {
      val accept = Some(request.headers.accept(service.model.oDataVersion()))
      // find(...).get throws NoSuchElementException when no microflow of the service has this
      // exposed name.
      val microflow = service.microflows.find(_.model.exposedName == name).get.model.microflow
      integration.executeMicroflow(context, microflow, Map.empty) match {
        case Success(_) => ValueResponse(None, statusCode = NoContent)
        case Failure(CausedByUserException(e)) =>
          InvalidResponse(StatusErrorResponse(BadRequest, e.getMessage, Seq(ErrorDetail(message = e.getMessage))), accept)
        case Failure(e) =>
          // Only unexpected failures are logged; a user exception goes back as a 400 without a log
          // entry.
          logger.error(e)
          InternalServerErrorResponse("Internal server error", accept)
      }
    }
  }

  /** The JSON body of a change; a body that is not JSON is a 400. */
  private def body(request: HttpRequest): JsValue =
    // The whole body is read into memory and decoded as UTF-8; an empty body also fails to parse
    // and becomes the 400.
    Try(JsonParser(new String(request.body.readAllBytes(), StandardCharsets.UTF_8))).getOrElse(
      throw ODataException(StatusErrorResponse(BadRequest, "The request body is not valid JSON.")))

  /**
   * A service with allowed roles takes a user by Basic authentication (401 without a valid one,
   * 403 without one of the roles); any other runs in a context of the system.
   */
  private def authenticate(request: HttpRequest, service: PublishedODataService): Either[com.dravivo.integration.rest.publish.ResponseType, Context] = {
    // The Accept header sets the format of a 401 or 403 answer.
    val accept = Some(request.headers.accept(service.model.oDataVersion()))
    if (!service.model.requiresAuthentication) Right(integration.core.createSystemContext())
    else {
      val session: Option[ISession] = request.headers.get("Authorization").filter(_.startsWith("Basic ")).flatMap { header =>
        Try(new String(Base64.getDecoder.decode(header.stripPrefix("Basic ").trim), StandardCharsets.UTF_8)).toOption
      }.flatMap { credentials =>
        // span cuts at the first colon, so the password may contain colons: "user1:pa:ss" gives
        // user "user1" and, after drop(1) removes the colon, password "pa:ss". With no colon the
        // password is empty.
        val (user, password) = credentials.span(_ != ':')
        // A failed login, like a missing or undecodable header, gives no session and so a 401.
        Try(integration.core.login(user, password.drop(1), request.request)).toOption
      }
      session match {
        case None => Left(UnauthorizedResponse("Login required.", accept, service.name))
        // A user with none of the allowed roles is logged out at once, so the session just created
        // is ended, and gets a 403.
        case Some(s) if !s.getUserRolesNames.asScala.exists(service.model.allowedRoles.contains) =>
          logger.warn(s"User '${s.getUserName}' has no user role that may use service '${service.name}'.")
          integration.core.logout(s)
          Left(ForbiddenResponse(s"No access to service '${service.name}'.", accept))
        case Some(s) => Right(s.createContext())
      }
    }
  }
}

object ODataModule {
  /** The module of the app's published OData services; None when it publishes none. */
  def apply(integration: InternalIntegration, languages: Languages)(actorSystem: ActorSystem): Option[ODataModule] =
    Option.when(integration.model.oDataServicesByPath.nonEmpty) {
      // Each service model is wrapped with a lookup that resolves an entity name to its meta
      // object through the core when called.
      val services = integration.model.oDataServicesByPath.values.toList
        .map(PublishedODataService(_, (entity: String) => integration.core.getMetaObject(entity)))
      new ODataModule(integration, languages, services, integration.core.getLogger(IntegrationConstants.ODataLogNodeName))(actorSystem)
    }
}

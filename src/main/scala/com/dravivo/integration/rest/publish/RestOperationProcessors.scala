/*
 * Builds the request processors for the published REST services that this handler serves, with one
 * processor for each resource path pattern. Each processor picks the modelled operation by HTTP
 * method and answers unknown methods with 405, or with CORS headers alone for a preflight. For a
 * matched operation it runs the microflow either in a system context or behind authentication and
 * role checks, then adds any CORS headers. The call path is processors, createProcessor,
 * processOperations, operationResponse, a context wrapper, getMicroflowResult and then
 * executeMicroflow. Any failure in building arguments or running the microflow is turned into an
 * error response by handleFailure.
 */
package com.dravivo.integration.rest.publish

import java.net.URLDecoder
import java.nio.charset.StandardCharsets.UTF_8
import java.util.Locale.ROOT

import scala.util.{Failure, Success, Try}
import akka.http.scaladsl.model.StatusCodes
import cats.Eval
import com.dravivo.basis.action.Context
import com.dravivo.basis.actionmanagement.ActionMonitoring
import com.dravivo.basis.value.{DravivoValue, ObjectValue}
import com.dravivo.http.HttpHeaders.RichMxRuntimeRequest
import com.dravivo.integration.authentication._
import com.dravivo.integration.data.odata.StatusErrorResponse
import com.dravivo.integration.http.HttpMicroflowParameterBundle
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.HandlerName
import com.dravivo.integration.model.constants.SystemModuleConstants
import com.dravivo.integration.model.exportmappings.ModelExportMapping
import com.dravivo.integration.model.internal.ProjectSecurity
import com.dravivo.integration.model.services.ModelHttpMethod
import com.dravivo.integration.model.rest.{ModelPublishedRestService, ModelPublishedRestServiceOperation, ModelRestAuthenticationType, ModelRestOperationParameter, ModelRestOperationParameterType}
import com.dravivo.integration.rest._
import com.dravivo.integration.rest.publish.microflowarguments.RestMicroflowArguments
import com.dravivo.integration.rest.publish.microflowresulthandling._
import com.dravivo.integration.rest.publish.ResourceExtensions._
import com.dravivo.integration.util.InputStreamUtil.RichInputStream
import com.dravivo.integration.util.IteratorUtil.RichIterable
import com.dravivo.integration.util.ModelMicroflowUtil.RichModelMicroflow
import com.dravivo.integration.util.ModelPublishedRestServiceUtil.RichModelPublishedRestService
import com.dravivo.integration.util.StringUtil.RichString
import com.dravivo.integration.util.ThrowableUtil.RichThrowable
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.systemwideinterfaces.core.IContext.ExecutionType
import com.dravivo.systemwideinterfaces.core.{IContext, UserException}

class RestOperationProcessors(handlerName: HandlerName, integration: InternalIntegration, val logger: ILogNode) extends PathProcessors {
  /**
   * The function receives the context to run in and the parameter bundle that authentication may
   * supply. The system-context path passes None as the bundle.
   */
  type TComputeResult = (Context, Option[HttpMicroflowParameterBundle]) => ResponseType

  /**
   * A service this handler does not serve gets no resources from getResources, so it adds no
   * entries. CORS headers are computed once per resource and shared by every path regex of that
   * resource.
   */
  override val processors: Vector[(util.matching.Regex, Processor)] = {
    import integration.model
    for {
      service <- model.restServices
      resource <- getResources(service)
      corsHeaders = CorsHeaders(service, resource, integration.component.configuration)
      (regex, operations) <- resource.operationsByPath(handlerName)
    } yield regex -> createProcessor(operations, corsHeaders)
  }

  private def getResources(service: ModelPublishedRestService) = {
    if (handlerName.serves(service)) {
      service.resources
    } else {
      Vector.empty
    }
  }

  /**
   * CORS headers go on value responses and on 405 writing responses; every other response passes
   * through unchanged. requestPath becomes "/" plus the operation path, for example
   * "/orders/{id}", and is None when no operation matched. The result is Some in every case.
   */
  private def createProcessor(operations: Map[ModelHttpMethod, ModelPublishedRestServiceOperation], corsHeaders: Option[CorsHeaders]): Processor = (restRequest: RequestType, onContextCreated) => {
    val (response, operation) = processOperations(operations, corsHeaders, restRequest, onContextCreated)
    val responseWithCors = (response, corsHeaders) match {
      case (response: ValueResponse, Some(cors)) => response.copy(headers = response.headers.overrideWith(cors(restRequest)))
      case (response: WritingResponse, Some(cors)) if response.statusCode == StatusCodes.MethodNotAllowed => response.copy(headers = response.headers.overrideWith(cors(restRequest)))
      case (response, _) => response
    }
    responseWithCors.requestPath = operation.map(o => "/" + o.path)
    Some(responseWithCors)
  }

  private def processOperations(
                 operations: Map[ModelHttpMethod, ModelPublishedRestServiceOperation],
                 corsHeaders: Option[CorsHeaders],
                 restRequest: RequestType,
                 onContextCreated: Context => Unit
  ) = {
    val method = restRequest.request.getHttpServletRequest.getMethod
    // The method name is compared without regard to case, so "get" finds GET. A verb that is not
    // in ModelHttpMethod gives None and falls through to methodNotFound.
    val modelHttpMethod = ModelHttpMethod.values.find(_.stringValue.equalsIgnoreCase(method))
    modelHttpMethod.flatMap(operations.get) match {
      // The matched operation is returned with the response so createProcessor can set requestPath
      // from it.
      case some @ Some(op) => (operationResponse(op, restRequest, onContextCreated), some)
      case None => (methodNotFound(modelHttpMethod, operations, corsHeaders, restRequest), None)
    }
  }

  private def methodNotFound(method: Option[ModelHttpMethod], operations: Map[ModelHttpMethod, ModelPublishedRestServiceOperation], corsHeaders: Option[CorsHeaders], restRequest: RequestType): ResponseType = {
    (method, corsHeaders) match {
      // A CORS preflight (OPTIONS with no modelled OPTIONS operation) is answered with the CORS
      // headers only, and no body value.
      case (Some(ModelHttpMethod.OPTIONS), Some(cors)) =>
        ValueResponse(None, cors(restRequest))
      case _ =>
        if (logger.isTraceEnabled) {
          logger.trace(s"Request matches operation ${operations.head._1} ${operations.head._2.path}, but there is no ${restRequest.request.getHttpServletRequest.getMethod} defined for that")
        }
        // The 405 response lists the methods that do exist for this path, taken from the operation
        // map's keys.
        MethodNotAllowedResponse(restRequest.request.getResourcePath, restRequest.request.accept, operations.keys.toList)
    }
  }

  private def operationResponse(operation: ModelPublishedRestServiceOperation, restRequest: RequestType, onContextCreated: Context => Unit) = {
    if(logger.isTraceEnabled){
      logger.trace(s"Executing operation ${operation.httpMethod} ${operation.path}")
    }

    val service = operation.getContainer.getContainer.asInstanceOf[ModelPublishedRestService]
    val path = restRequest.request.getResourcePath
    // A modelled OPTIONS operation skips authentication, so it always runs in a system context.
    val noAuthNeeded = operation.httpMethod == ModelHttpMethod.OPTIONS
    val authenticationTypes =
      if(noAuthNeeded) Vector.empty
      else service.authenticationTypes

    // If the operation has no export mapping name, or the name is not in the model, the result is
    // None.
    val exportMapping = operation.exportMapping.toOption.flatMap(integration.model.exportMappings.get)

    val withContext: TComputeResult => ResponseType =
      if (authenticationTypes.isEmpty)
        withSystemContext()
      else
        withAuthenticationContext(operation, authenticationTypes, restRequest, onContextCreated, service)

    withContext { case (context, parameterBundle) =>
      onContextCreated(context)
      ActionMonitoring.monitor(integration.actionManager, integration.runtime.getLogManager, context, path, ExecutionType.UNKNOWN)({
        // Content comes from the authentication bundle when there is one. Otherwise the request
        // body is read only when the Eval is first forced, and Eval.later keeps that value for
        // later uses.
        val content = parameterBundle.map(_.content).getOrElse(Eval.later(restRequest.request.getInputStream.toByteArray))
        getMicroflowResult(operation, restRequest, parameterBundle, context, exportMapping, content)
      })
    }
  }

  private def withSystemContext()(computeResult: TComputeResult): ResponseType = {
    computeResult(integration.core.createSystemContext(), None)
  }

  private def withAuthenticationContext(
    operation: ModelPublishedRestServiceOperation,
    authenticationTypes: IndexedSeq[ModelRestAuthenticationType],
    restRequest: RequestType,
    onContextCreated: Context => Unit,
    service: ModelPublishedRestService
  )(computeResult: TComputeResult): ResponseType = {

    val accept = restRequest.request.accept
    // onContextCreated is also passed to the authenticator, so it may see contexts created during
    // authentication.
    val authenticator = new Authenticator(integration, logger, onContextCreated, service.allowedUserRoles, authenticationTypes, restRequest.activeSession, RestMicroflowDefinition(service, integration))
    val result = authenticator.authenticate(restRequest.request)
    result match {
      case Authorized(authType, session, httpResponse) =>
        val context = session.createContext()
        try {
          // A user who lacks the service or microflow role gets a not-found response, not 403.
          if (isCurrentUserAllowed(context, service, operation.microflow)) {
            computeResult(context, httpResponse)
          }
          else {
            ResourceNotFoundResponse(accept)
          }
        } finally {
          // This runs in finally, so the session is logged out even if the computation throws.
          // Sessions from SESSION authentication are kept because they belong to the caller's
          // existing login.
          if (authType != ModelRestAuthenticationType.SESSION) {
            integration.core.logout(session)
          }
        }
      case AuthenticationFailed(failureResponse) =>
        failureResponse
      case Unauthorized(message) =>
        UnauthorizedResponse(message, accept, restRequest.request.getHttpServletRequest.getServerName)
      case NeedPayment(message) =>
        NeedPaymentResponse(message, accept)
      case Error(message) =>
        InternalServerErrorResponse(message, accept)
    }
  }

  private def getMicroflowResult(operation: ModelPublishedRestServiceOperation, restRequest: RequestType, parameterBundle: Option[HttpMicroflowParameterBundle], sessionContext: Context, exportMapping: Option[ModelExportMapping], requestContent: Eval[Array[Byte]]): ResponseType = {
    val microflow = operation.microflow
    // Microflows that do not apply entity access run in a sudo clone of the session context
    val context =
      // A context that is already sudo is reused as it is, so no extra clone is made.
      if(sessionContext.isSudo || integration.componentStore.microflows(microflow).applyEntityAccess){
        sessionContext
      } else {
        sessionContext.createSudoClone
      }
    val pathArguments = tracePathArguments(collectPathArguments(operation.parameters, restRequest.pathMatch))
    val microflowDefinition = RestMicroflowDefinition(operation, integration)
    val microflowArguments = new RestMicroflowArguments(context, integration, logger)
      .apply(microflowDefinition, restRequest.request, requestContent, parameterBundle, pathArguments)
    // If argument building fails, the microflow never runs. That failure and any execution failure
    // both go through handleFailure.
    microflowArguments.flatMap { arguments =>
      executeMicroflow(microflow, arguments, restRequest.request, context, exportMapping)
    } match {
      case Failure(ex) => InvalidResponse(handleFailure(ex, restRequest.request.getRequestString), restRequest.request.accept)
      case Success(response) => response
    }
  }

  /**
   * A RestException builds its own response. A UserException anywhere in the cause chain gives
   * 403. Any other error gives a generic 500 whose details appear only in the log.
   */
  private def handleFailure(ex: Throwable, requestString: String) = {
    ex match {
      case ex: RestException =>
        ex.errorResponse(requestString, logger)
      case _ if ex.isCausedBy[UserException] =>
        logger.info("Returning 403", ex)
        StatusErrorResponse(StatusCodes.Forbidden, "You are not allowed to access this resource.")
      case _ =>
        logger.error(s"An unexpected error occurred while handling REST request $requestString", ex)
        StatusErrorResponse(StatusCodes.InternalServerError, "An unexpected error occurred.")
    }
  }

  private def getHttpResponseObject(arguments: Map[String, Option[DravivoValue]]) = {
    // The map is searched in its own iteration order, and only the first HTTP response object
    // found is used.
    arguments.collectFirst {
      case (_, Some(ObjectValue(httpResponseObject, _))) if httpResponseObject.getType == SystemModuleConstants.HTTP_RESPONSE => httpResponseObject
    }
  }

  private def executeMicroflow(microflow: String, arguments: Map[String, Option[DravivoValue]], request: IMxRuntimeRequest, context: IContext, exportMapping: Option[ModelExportMapping]) = {
    Try {
      val httpResponseObject = getHttpResponseObject(arguments)
      // The HTTP response object is wrapped before the microflow runs, so the result handler can
      // use whatever the microflow set on it.
      val httpResponse = httpResponseObject.map(new HttpResponse(_, context, integration))
      // Calling .get makes an execution failure throw inside Try, which turns it into a Failure.
      val microflowResult = integration.executeMicroflow(context, microflow, arguments, useExecuteWithSystemContext = true).get
      val returnType = integration.microflowEngine.getMicroflowReturnType(microflow)
      RestMicroflowResultHandler(returnType, microflowResult, request, httpResponse, context, integration, exportMapping)
    }
  }

  /**
   * Path parameters, in declaration order, are matched to capture groups 1, 2 and so on. Names are
   * lower-cased and values are URL-decoded. For example, parameters id and Name matched against
   * "42" and "a%20b" give id → "42" and name → "a b". URLDecoder also turns '+' into a space.
   */
  private def collectPathArguments(parameters: Seq[ModelRestOperationParameter], pathMatch: util.matching.Regex.Match) = {
    val pathParameters = parameters.filter(_.parameterType == ModelRestOperationParameterType.PATH)
    pathParameters.zipWithIndex.toBreakoutMap { case (parameter, index) =>
      parameter.name.toLowerCase(ROOT) -> URLDecoder.decode(pathMatch.group(index + 1), UTF_8.toString)
    }
  }

  /**
   * The map is returned unchanged; logging is the only side effect.
   */
  private def tracePathArguments(pathArguments: Map[String, String]) = {
    if (logger.isTraceEnabled) {
      logger.trace {
        if (pathArguments.isEmpty)
          "The request path does not have any arguments"
        else {
          val display = pathArguments.map { case (key, value) =>
            s"$key = '$value'"
          }.mkString(", ")
          s"Found the following arguments in the request path: $display"
        }
      }
    }
    pathArguments
  }

  private def isCurrentUserAllowed(context: IContext, service: ModelPublishedRestService, microflowName: String): Boolean = {
    // Because && short-circuits, the microflow check and its warning are skipped when the service
    // check fails.
    isServiceAllowed(context, service) && isMicroflowAllowed(context, microflowName)
  }

  private def isServiceAllowed(context: IContext, service: ModelPublishedRestService): Boolean = {
    // The check uses the project security settings and the roles of the context's user.
    val isAllowed = new ProjectSecurity(integration.projectStore.getSecurity).hasAccess(context, service)

    if (!isAllowed)
      logger.warn(s"User '${context.getSession.getUserName}' tried accessing service '${service.path}' but has no user roles for this service.")
    isAllowed
  }

  private def isMicroflowAllowed(context: IContext, microflowName: String): Boolean = {
    val microflow = integration.componentStore.microflows(microflowName)
    val isAllowed = new ProjectSecurity(integration.projectStore.getSecurity).hasAccess(context, microflow)

    if (!isAllowed)
      logger.warn(s"User '${context.getSession.getUserName}' tried accessing microflow '$microflowName' but has no user roles for this microflow.")
    isAllowed
  }
}

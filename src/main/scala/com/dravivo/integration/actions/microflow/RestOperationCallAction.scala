/*
 * Runs a modelled REST operation as a microflow action. Each call evaluates the action's parameter
 * mappings into placeholder values and substitutes them into the operation's path and headers.
 * When the operation uses implicit request handling, it exports the body variable to JSON. It then
 * sends the request through a per-host cached HTTP client and stores the response as the
 * latest-response object in the microflow scope. The status check runs last, and listed I/O-style
 * exceptions are rewrapped as a MicroflowException.
 */
package com.dravivo.integration.actions.microflow

import java.io.IOException
import java.net.URI

import com.dravivo.basis.value.{ DravivoValue, ObjectValue }
import com.dravivo.http.{ ApacheHttpRequest, HttpClientBuilder, HttpExecutor, HttpHeaders, HttpLocation, HttpResponseImpl, LoggableHttpClientCacheImpl }
import org.apache.http.HttpEntityEnclosingRequest
import org.apache.http.client.CircularRedirectException
import org.apache.http.client.methods.HttpRequestBase
import com.dravivo.integration.actions.QueryStringEncoder
import com.dravivo.integration.exporter.json.ImplicitJsonExporter
import com.dravivo.integration.http.HttpBody
import com.dravivo.integration.internal._
import com.dravivo.integration.model.constants.MicroflowActionConstants._
import com.dravivo.integration.model.exportmappings.ModelExportObjectMappingElement
import com.dravivo.integration.model.microflow.{ ExpressionParser, MicroflowExpression, TypedActionFactory }
import com.dravivo.integration.model.microflows.{ ModelNullValueOption, ModelRestOperationCallAction }
import com.dravivo.integration.model.rest._
import com.dravivo.integration.util.CastExtensions._
import com.dravivo.integration.util.PrivilegedUtil.withPrivileged
import com.dravivo.integration.util.StringUtil._
import com.dravivo.integration.util.StringWithParametersUtil._
import com.dravivo.logging.ILogNode
import com.dravivo.microflows.MicroflowAction
import com.dravivo.modules.microflowengine.MicroflowException
import com.dravivo.modules.microflowengine.microflow.{ Microflow, Result }
import com.dravivo.shared.util.stream.StoredByteArrayInputStream
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{ IContext, IDravivoObject }

import scala.util.{ Try, Using }

object RestOperationCallAction {

  /**
   * Every model passed to doCreate gets its own action instance, but all of them share the given
   * integration and client builder.
   */
  def apply(integration: InternalIntegration, httpClientBuilder: HttpClientBuilder): TypedActionFactory[ModelRestOperationCallAction] = {
    new TypedActionFactory[ModelRestOperationCallAction] {
      override def doCreate(model: ModelRestOperationCallAction) = {
        new RestOperationCallAction(integration, model, httpClientBuilder)
      }
    }
  }

}

class RestOperationCallAction(integration: InternalIntegration, restOperationCallAction: ModelRestOperationCallAction, clientBuilder: HttpClientBuilder) extends MicroflowAction {

  /**
   * The selected operation must be an interactive REST operation; any other kind fails this cast
   * when the action is built.
   */
  private val restOperation: ModelInteractiveRestOperation = {
    integration.model.restOperations(restOperationCallAction.selectedOperation)
      .asInstanceOf[ModelInteractiveRestOperation]
  }

  private val logger: ILogNode = integration.core.getLogger(com.dravivo.integration.IntegrationConstants.RestConsumeLogNodeName)
  /**
   * Clients are cached per action instance and keyed by a tuple that includes the host, so
   * repeated calls to the same host reuse a client.
   */
  private val clientCache = new LoggableHttpClientCacheImpl(clientBuilder, integration.http.configuration.getCleanupAfter, logger)
  private val parser = new ExpressionParser(integration.component)

  override def name: String = "CallRestOperation"

  override def execute(microflow: Microflow): Result = {
    val parameterValues = evaluatedParameterValues(microflow)

    // Only string-with-parameters values are handled here; any other parameterized value raises a
    // MatchError.
    def parameterEvaluator(parameter: ModelParameterizedValue) = parameter match {
      case stringWithParameters: ModelStringWithParameters => stringWithParameters.evaluateToString(parameterValues)
    }

    // The latest-response variable is set inside the executor callback, before checkStatusCode
    // runs, so it is already in scope even when the status check then fails the action.
    def handleResponse(response: HttpResponseImpl) =
      scala.util.Success[(IDravivoObject, HttpResponseImpl)](setLatestHttpResponse(microflow, response))

    val result = for {
      uri <- prepareUri(parameterEvaluator)
      host = uri.getHost
      httpClient <- withPrivileged(clientCache.get((host, 1000, None, None)))

      (_, newResponse) <- HttpExecutor.request(httpClient, prepareRequest(microflow, uri, parameterEvaluator))(handleResponse)
      // The check uses the response returned by setLatestHttpResponse, not the raw one from the
      // executor.
      _ <- checkStatusCode(microflow.getContext, newResponse)
    } yield newResponse

    // recoverWith turns the thrown exceptions into a Failure, so get rethrows them
    result.recoverWith {
      // These exception types are wrapped as a MicroflowException carrying the microflow context;
      // any other exception is logged at trace level and rethrown unchanged.
      case e @ (_: IOException | _: IllegalStateException | _: CircularRedirectException | _: DravivoRuntimeException) =>
        throw new MicroflowException(microflow.getContext, "Error calling REST service", e)
      case e: Exception =>
        logger.trace(e)
        throw e
    }.get

    // The response reaches the microflow only through the scope variable, so the action itself
    // returns an empty result.
    Result.empty
  }

  private def evaluatedParameterValues(microflow: Microflow): Map[String, String] = {
    restOperationCallAction.parameterMappings.view.map(m => {
      // A mapping for parameter "Op.userId" yields the key "{userId}"; a missing expression, or
      // one that evaluates to nothing, gives an empty string.
      val name = "{" + m.parameter.splitTakeLast('.') + "}"
      val value: String = m.value.flatMap(v => new MicroflowExpression(v)(parser).evaluateToString(Some(microflow))).getOrElse("")
      name -> value
    }).toMap
  }

  private def prepareUri(parameterEvaluator: ModelParameterizedValue => String): Try[URI] = {
    // The path placeholders are substituted first and the query string is encoded before parsing;
    // any exception along the way becomes a Failure instead of escaping.
    scala.util.Try(new HttpLocation(QueryStringEncoder.encode(parameterEvaluator(restOperation.path))).toUri)
  }

  private def prepareRequest(microflow: Microflow, uri: URI, parameterEvaluator: ModelParameterizedValue => String): HttpRequestBase = {
    val request = ApacheHttpRequest(restOperation.httpConfiguration.newHttpMethod, uri)
    val specifiedHeaders = new HttpHeaders(restOperation.headers.map(entry => entry.name -> parameterEvaluator(entry.value)).toVector)
    val objectToExport = microflow.getScope.getVariable(restOperationCallAction.bodyVariableName)

    val httpBody =
      // A body is built only for implicit request handling; with any other handling, the request
      // gets no entity and no forced Content-Type.
      restOperation.requestHandling.collect {
        case implicitRequestHandling: ModelImplicitRequestHandling =>
          val exportMapping: ModelImplicitExportMapping = implicitRequestHandling.implicitExportMapping

          // The exported stream is closed once its bytes have been copied into the HttpBody.
          Using.resource(exportToStream(microflow.getContext, exportMapping.mapping, exportMapping.nullValueOption, objectToExport)) {
            body =>
              HttpBody(body.bytes, None)
          }
      }

    val headers = httpBody match {
      case Some(body) =>
        // The entity is attached only if the method's request type can enclose one, but
        // Content-Type is set to JSON in either case, replacing any header of that name from the
        // model.
        request.as[HttpEntityEnclosingRequest]
          .foreach(_.setEntity(body.toEntity))
        specifiedHeaders.set(HttpHeaders.`Content-Type`, "application/json")
      case None => specifiedHeaders
    }

    // Headers are added, not set, so repeated names from the model all appear on the request.
    headers.foreach {
      case (name, value) => request.addHeader(name, value)
    }

    request
  }

  def exportToStream(context: IContext, rootMapping: ModelExportObjectMappingElement, nullValueOption: ModelNullValueOption, objectToExport: Option[DravivoValue]): StoredByteArrayInputStream = {
    // Validation is switched off for this export.
    val shouldValidate = false
    Using.resource(new ImplicitJsonExporter(integration, context, rootMapping, nullValueOption)) {
      exporter =>
        exporter.exportToStream(objectToExport, shouldValidate)
    }
  }

  private def setLatestHttpResponse(microflow: Microflow, response: HttpResponseImpl): (IDravivoObject, HttpResponseImpl) = {
    val (latestHttpResponse, newResponse) = LatestHttpResponse(integration, microflow.getContext, true, response)
    microflow.getScope.setVariable(LATEST_HTTP_RESPONSE, ObjectValue.of(latestHttpResponse))
    (latestHttpResponse, newResponse)
  }

  private def checkStatusCode(context: IContext, response: HttpResponseImpl): Try[Unit] = {
    // For example, status 404 with reason "Not Found" produces the message "404: Not Found".
    if (!response.isSuccess) {
      scala.util.Failure(new MicroflowException(context, s"${response.statusCode}: ${response.reasonPhrase}"))
    } else scala.util.Success(())
  }

}

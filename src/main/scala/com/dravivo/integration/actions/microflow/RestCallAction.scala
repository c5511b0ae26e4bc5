/*
 * Performs a REST call from a microflow. execute chains the steps in one Try: prepareUri fills in
 * the location, a client is fetched from the cache for host, timeout and proxy, prepareRequest and
 * requestBody build the request, and handleResponse and then handleResult turn the answer into a
 * value. A failure at any step stops the chain. IO, illegal-state, circular-redirect and runtime
 * failures become a MicroflowException. Each answer first updates $latestHttpResponse, and the
 * output variable is set only when the result handling says to store the result.
 */
package com.dravivo.integration.actions.microflow

import java.io.IOException
import java.net.URI
import java.nio.charset.StandardCharsets

import com.dravivo.basis.value.{DravivoValue, EmptyValue, ObjectValue, StringValue}
import com.dravivo.http.{ApacheHttpRequest, HttpClientBuilder, HttpExecutor, HttpHeaders, HttpLocation, HttpResponseImpl, LoggableHttpClientCacheImpl}
import com.dravivo.integration.IntegrationConstants
import com.dravivo.integration.actions.QueryStringEncoder
import com.dravivo.integration.http.{HttpBody, ProxyConfiguration}
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.constants.MicroflowActionConstants._
import com.dravivo.integration.model.constants.SystemModuleConstants
import com.dravivo.integration.model.microflow.{ExpressionParser, MicroflowExpression, TypedActionFactory}
import com.dravivo.integration.model.microflows._
import com.dravivo.integration.util.CastExtensions._
import com.dravivo.integration.util.PrivilegedUtil.withPrivileged
import com.dravivo.microflows.MicroflowAction
import com.dravivo.model.microflows.ModelStringTemplate
import com.dravivo.modules.microflowengine.{MicroflowException, MicroflowUtil}
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum
import org.apache.http.HttpEntityEnclosingRequest
import org.apache.http.client.CircularRedirectException
import org.apache.http.client.methods.HttpRequestBase
import org.apache.http.entity.ContentType
import org.apache.http.entity.mime.{FormBodyPartBuilder, MultipartEntityBuilder}
import org.apache.http.entity.mime.content.{ByteArrayBody, StringBody}

import scala.util.{Failure, Success, Try}

object RestCallAction {

  def apply(integration: InternalIntegration, httpClientBuilder: HttpClientBuilder): TypedActionFactory[ModelRestCallAction] = {
    new TypedActionFactory[ModelRestCallAction] {
      override def doCreate(model: ModelRestCallAction) = {
        new RestCallAction(integration, model, httpClientBuilder)
      }
    }
  }
}

/**
 * Calls a REST service: sends the request to the location its template gives, with the headers and
 * body of the action, sets $latestHttpResponse and stores the result as the result handling says.
 */
class RestCallAction(integration: InternalIntegration, restCallAction: ModelRestCallAction, clientBuilder: HttpClientBuilder) extends MicroflowAction {

  private val logger = integration.core.getLogger(IntegrationConstants.RestConsumeLogNodeName)
  /**
   * The cache belongs to this action instance, so every execution of it reuses clients, which are
   * cleaned up after the configured cleanup period.
   */
  private val clientCache = new LoggableHttpClientCacheImpl(clientBuilder, integration.http.configuration.getCleanupAfter, logger)
  /**
   * It is declared implicit so that calls in this class taking an implicit ExpressionParser
   * receive it without passing it by hand.
   */
  private implicit val parser: ExpressionParser = new ExpressionParser(integration.component)

  private val httpConfiguration = restCallAction.httpConfiguration
  /**
   * This is None both when there is no result handling and when it does not store, so handleResult
   * yields None and no variable is set in either case.
   */
  private val resultHandling = Option(restCallAction.resultHandling).filter(_.getStoreInVariable)
  private val importMappingCall = resultHandling.flatMap(r => Option(r.getImportMappingCall))

  override def name: String = "CallRest"

  /**
   * The inputs are the argument variable of a mapping request body and the import mapping's
   * parameter variable; empty names are dropped.
   */
  override def inputVariableNames: Set[String] = (restCallAction.requestHandling.collect {
    case mapping: ModelMappingRequestHandling => mapping.getMappingArgumentVariableName
  } ++ importMappingCall.map(_.getParameterVariableName)).filter(_.nonEmpty).toSet

  override def execute(microflow: Microflow): Result = {
    // Each step is a Try, so the first failure skips the steps after it and becomes the result.
    val result = for {
      uri <- prepareUri(microflow)
      proxy = ProxyConfiguration(integration, restCallAction.proxyType, restCallAction.proxyConfiguration, microflow)
      // Clients are cached per host, timeout and proxy; the third key part, None, stands where the
      // web service call passes an SSL context.
      httpClient <- withPrivileged(clientCache.get((uri.getHost, restCallAction.timeOut, None, proxy)))
      // HttpExecutor hands the response to handleResponse, whose Try becomes this step's value.
      value <- HttpExecutor.request(httpClient, prepareRequest(microflow, uri))(handleResponse(microflow, _))
    } yield value

    // Only the four listed failure types are wrapped into a MicroflowException; any other failure
    // is rethrown as it is by get.
    val value = result.recover {
      case e @ (_: IOException | _: IllegalStateException | _: CircularRedirectException | _: DravivoRuntimeException) =>
        throw new MicroflowException(microflow.getContext, "Error calling REST service", e)
    }.get

    // A None value is stored as EmptyValue. For example, an error answer handled as an HTTP
    // response leaves the output variable empty.
    resultHandling.foreach(handling => microflow.getScope.setVariable(handling.getOutputVariableName, value.getOrElse(EmptyValue)))
    new Result(value)
  }

  /**
   * The template's expressions are evaluated against the microflow's current variables and placed
   * into the template text by formatMessage.
   */
  private def evaluate(microflow: Microflow, template: ModelStringTemplate): String = {
    val expressions = MicroflowUtil.createMicroflowExpressionsFromTemplate(integration.component, template)
    MicroflowUtil.formatMessage(template.getText,
      MicroflowUtil.translateMicroflowExpressionListToEvaluatedValueArray(microflow.getContext, microflow.getScope.getVariables, expressions): _*)
  }

  /**
   * The location template filled in, with its query string encoded after, so the values filled in
   * get encoded too.
   */
  private def prepareUri(microflow: Microflow): Try[URI] = {
    // Without a custom location the empty string is used, and any failure to build a URI from it
    // is caught by the Try below.
    val location = httpConfiguration.customLocationTemplate.fold("")(evaluate(microflow, _))
    Try(new HttpLocation(QueryStringEncoder.encode(location)).toUri)
  }

  private def prepareRequest(microflow: Microflow, uri: URI): HttpRequestBase = {
    val request = ApacheHttpRequest(httpConfiguration.newHttpMethod, uri)
    // A header value that evaluates to nothing is sent as an empty string, not left out.
    new HttpHeaders(httpConfiguration.headerEntries.toVector.map(entry =>
      entry.key -> new MicroflowExpression(entry.value).evaluateToString(Some(microflow)).getOrElse("")))
      .foreach((name, value) => request.addHeader(name, value))
    // Only methods that carry a body get one.
    for (body <- restCallAction.requestHandling.map(requestBody(microflow, _)); enclosing <- request.as[HttpEntityEnclosingRequest])
      enclosing.setEntity(body.toEntity)
    request
  }

  private def requestBody(microflow: Microflow, requestHandling: ModelRequestHandling): HttpBody = requestHandling match {
    case custom: ModelCustomRequestHandling =>
      // The custom body is sent as UTF-8 bytes with no content type of its own.
      HttpBody(evaluate(microflow, custom.getTemplate).getBytes(StandardCharsets.UTF_8), None)
    case mapping: ModelMappingRequestHandling =>
      // Unlike the export action, the variable's Option value is passed on as it is.
      val value = microflow.getScope.getVariable(mapping.getMappingArgumentVariableName)
      HttpBody(integration.doExportToStream(microflow.getContext, mapping.getMapping, value, false, None))
    case formData: ModelFormDataRequestHandling =>
      val entity = MultipartEntityBuilder.create()
      formData.parts.foreach { part =>
        val value = new MicroflowExpression(part.value).evaluate(Some(microflow))
        val body = value.flatMap(DravivoValue.toObject) match {
          // A file document is sent as a file with its name; any other value as text.
          case Some(document) if integration.core.isSubClassOf(SystemModuleConstants.FILE_DOCUMENT, document.getType) =>
            val content = integration.core.getFileDocumentContent(microflow.getContext, document)
            // The file content is read fully into memory, and the stream is closed even when
            // reading fails.
            val bytes = try content.readAllBytes() finally content.close()
            // The file name comes from the document's Name attribute; String.valueOf turns a
            // missing value into the text "null".
            new ByteArrayBody(bytes, ContentType.APPLICATION_OCTET_STREAM, String.valueOf(document.getValue(microflow.getContext, "Name")))
          case _ =>
            // A part expression that gives no value is sent as empty text.
            new StringBody(value.fold("")(v => String.valueOf(v.javaValue)), ContentType.create("text/plain", StandardCharsets.UTF_8))
        }
        val formPart = FormBodyPartBuilder.create(part.key, body)
        part.headerEntries.foreach(entry =>
          formPart.setField(entry.key, new MicroflowExpression(entry.value).evaluateToString(Some(microflow)).getOrElse("")))
        entity.addPart(formPart.build())
      }
      // The multipart entity is written into memory so the body has a known length and a content
      // type that carries the boundary the builder chose.
      val built = entity.build()
      val out = new java.io.ByteArrayOutputStream()
      built.writeTo(out)
      HttpBody(new java.io.ByteArrayInputStream(out.toByteArray), built.getContentLength, Some(ContentType.parse(built.getContentType.getValue)))
  }

  /**
   * Sets $latestHttpResponse, then fails on a non-2xx answer unless the error result is the HTTP
   * response, or else handles the result.
   */
  private def handleResponse(microflow: Microflow, response: HttpResponseImpl): Try[Option[DravivoValue]] = {
    import ModelUpdateLatestHttpResponseContent._
    // This decides whether $latestHttpResponse gets the body; any setting other than the three
    // named ones gives false.
    val isContentRequired = restCallAction.updateLatestHttpResponseContent match {
      case ALWAYS => true
      case ONSUCCESS => response.isSuccess
      case ONERROR => !response.isSuccess
      case _ => false
    }
    // The second value is the response used from here on, so the checks below look at it and not
    // at the original.
    val (latestHttpResponse, newResponse) = LatestHttpResponse(integration, microflow.getContext, isContentRequired, response)
    // The variable is set before the status is checked, so it is available even when the call then
    // fails.
    microflow.getScope.setVariable(LATEST_HTTP_RESPONSE, ObjectValue.of(latestHttpResponse))

    // For a 404 answer, HTTPRESPONSE error handling gives Success(None); any other error handling
    // gives a failure such as "404: Not Found".
    if (newResponse.isSuccess) handleResult(microflow, newResponse)
    else if (restCallAction.errorResultHandlingType == ModelErrorResultHandlingType.HTTPRESPONSE) Success(None)
    else Failure(new MicroflowException(microflow.getContext, s"${newResponse.statusCode}: ${newResponse.reasonPhrase}"))
  }

  /**
   * An import mapping takes precedence; otherwise a String result keeps the body as text and an
   * object result stores it as the content of a new file document.
   */
  private def handleResult(microflow: Microflow, response: HttpResponseImpl): Try[Option[DravivoValue]] = Try {
    val context = microflow.getContext
    (resultHandling, importMappingCall) match {
      case (None, _) => None
      case (Some(handling), Some(call)) =>
        val parameter = call.getParameterVariableName match {
          // An empty parameter name means the mapping takes no parameter, and it is passed as
          // null.
          case "" => null
          case name => microflow.getScope.getVariable(name).flatMap(DravivoValue.toObject)
            .getOrElse(throw new MicroflowException(context, s"Parameter object '$name' should not be null."))
        }
        val hasListReturnValue = integration.core.createDataType(handling.getDataType).isList
        // An answer without content is imported as an empty stream.
        val stream = response.content.getOrElse(new java.io.ByteArrayInputStream(Array.emptyByteArray))
        // The answer's Content-Type says whether it is JSON or XML.
        val isJson = Option(response.getFirstHeader(HttpHeaders.`Content-Type`)).exists(_.getValue.toLowerCase.contains("json"))
        val imported =
          if (isJson) integration.importJsonStream(context, stream, call.getMapping, parameter, true, -1, hasListReturnValue, false)
          else integration.importXmlStream(context, stream, call.getMapping, parameter, true, -1, hasListReturnValue, false)
        // A null import result becomes None.
        Option(imported).map(DravivoValue(_))
      case (Some(handling), None) =>
        val dataType = integration.core.createDataType(handling.getDataType)
        // For a String data type the body text is the value, and an answer without text content
        // gives None.
        if (dataType.getType == DataTypeEnum.String) response.contentAsString.map(StringValue.of)
        else {
          // For any other data type, a new object of the data type's object type is created and
          // the body is stored as its content.
          val document = integration.core.instantiate(context, dataType.getObjectType)
          integration.core.storeFileDocumentContent(context, document, response.content.getOrElse(new java.io.ByteArrayInputStream(Array.emptyByteArray)))
          Some(ObjectValue.of(document))
        }
    }
  }
}

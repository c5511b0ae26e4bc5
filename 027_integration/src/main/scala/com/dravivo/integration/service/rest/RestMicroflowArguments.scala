/*
 * Builds the argument map for a microflow called through a REST request by turning each of the
 * microflow's declared input parameters into a value taken from that request. The companion's
 * apply fetches the microflow's parameter types and passes them to the case class, whose arguments
 * method sends each parameter through createValue and combines the results into one Try.
 * Object-typed parameters receive an HttpRequest object built from the request body, URI and
 * headers. Other parameters are looked up in the path arguments first, then in the query string,
 * and otherwise get a default. Parse errors are returned as a Failure holding an
 * ArgumentParseException.
 */
package com.dravivo.integration.service.rest

import java.time.format.DateTimeParseException
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.importer.handlers.RawDataHandler
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.constants.SystemModuleConstants
import com.dravivo.integration.model.rest.ModelRestOperationParameterType
import com.dravivo.integration.util.InputStreamUtil.RichInputStream
import com.dravivo.integration.util.IteratorUtil.RichMap
import com.dravivo.integration.util.UriUtil
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.IDataType
import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import scala.collection.JavaConverters._
import scala.util.Failure
import scala.util.Success
import scala.util.Try

object RestMicroflowArguments {
  /**
   * Fixed protocol version written into every HttpRequest object and its trace; it is not read
   * from the incoming request.
   */
  private val DefaultVersion = "HTTP/1.1"

  def apply(integration: InternalIntegration, context: IContext, request: IMxRuntimeRequest, pathArguments: Map[String, String], microflowName: String, logger: ILogNode): Try[Map[String, Option[AnyRef]]] = {
    val mfParameters = integration.microflowEngine.getMicroflowInputParameterTypes(microflowName).asScala.toMap
    new RestMicroflowArguments(integration, context, request, pathArguments, mfParameters, logger).arguments
  }
}

case class RestMicroflowArguments(integration: InternalIntegration, context: IContext, request: IMxRuntimeRequest, pathArguments: Map[String, String], parameters: Map[String, IDataType], logger: ILogNode) {
  /**
   * Result keys are the microflow parameter names; each value is the outcome of createValue for
   * that name.
   */
  private def arguments: Try[Map[String, Option[AnyRef]]] = parameters traverseValues { (paramName, dataType) =>
    createValue(paramName, dataType)
  }

  /**
   * Path lookup lowercases the parameter name, so path argument keys must already be lower case:
   * parameter "OrderId" matches key "orderid". The query-string fallback uses the name unchanged.
   */
  private def createValue(paramName: String, dataType: IDataType): Try[Option[AnyRef]] = {
    if (dataType.isDravivoObject)
      Success(Some(createHttpRequest(paramName, request)))
    else pathArguments.get(paramName.toLowerCase).fold(valueFromQuery(paramName, dataType)) { stringValue =>
      parsePathParameterValue(stringValue, dataType)
    }
  }

  private def valueFromQuery(paramName: String, dataType: IDataType): Try[Option[AnyRef]] = {
    // getParameter returns null when the query string lacks the name, and Option turns that into
    // None.
    Option(request getParameter paramName) match {
      case None => Success(defaultValue(paramName, dataType))
      case Some(v) => traceQueryValue(paramName, parseValue(v, dataType, ModelRestOperationParameterType.QUERY))
    }
  }

  /**
   * Only logs; the Try passed in is returned unchanged whether it succeeded or failed.
   */
  private def traceQueryValue(paramName: String, value: Try[Option[AnyRef]]): Try[Option[AnyRef]] = {
    if (logger.isTraceEnabled) {
      val message = value match {
        case Success(value) =>
          val displayValue = value.fold("empty")(v => v.toString)
          s"Query parameter '$paramName' has value '$displayValue'"
        case Failure(ex) =>
          s"Query parameter '$paramName' has an invalid value: ${ex.getMessage}"
      }
      logger trace message
    }
    value
  }

  /**
   * A missing Boolean parameter becomes FALSE, and any other type becomes None, so the microflow
   * receives no value.
   */
  private def defaultValue(paramName: String, dataType: IDataType): Option[AnyRef] = {
    if (logger.isTraceEnabled) {
      val isBoolean = dataType.getType == DataTypeEnum.Boolean
      val defaultValueDisplay = if (isBoolean) "false" else "empty"
      val message = s"The query string does not contain parameter '$paramName', using default value: $defaultValueDisplay"
      logger trace message
    }

    val isBoolean = dataType.getType == DataTypeEnum.Boolean
    if (isBoolean) Some(java.lang.Boolean.FALSE) else None
  }

  /**
   * A path segment that is present but parses to None (the handler returned null) counts as a
   * failure. A query value that parses to None is passed through instead.
   */
  private def parsePathParameterValue(stringValue: String, dataType: IDataType): Try[Option[AnyRef]] = {
    val parsedValue = parseValue(stringValue, dataType, ModelRestOperationParameterType.PATH)
    parsedValue match {
      case Success(None) => failedParse(stringValue, dataType, ModelRestOperationParameterType.PATH)
      case _ => parsedValue
    }
  }

  /**
   * Only the three listed exception types become a Failure; any other exception from the handler
   * is thrown out of this method.
   */
  private def parseValue(stringValue: String, dataType: IDataType, parameterType: ModelRestOperationParameterType): Try[Option[AnyRef]] = {
    try Success(Option(RawDataHandler.parseValueFromString(dataType, stringValue)))
    catch {
      case ex: IllegalArgumentException => failedParse(stringValue, dataType, parameterType, Some(ex))
      case ex: NumberFormatException => failedParse(stringValue, dataType, parameterType, Some(ex))
      case ex: DateTimeParseException => failedParse(stringValue, dataType, parameterType, Some(ex))
    }
  }

  private def failedParse(stringValue: String, dataType: IDataType, parameterType: ModelRestOperationParameterType, ex: Option[Exception] = None): Try[Option[AnyRef]] = {
    // The message embeds dataType through its string form, for example "'abc' is not a valid ...".
    Failure(ArgumentParseException(s"'$stringValue' is not a valid $dataType", parameterType, ex))
  }

  /**
   * Lazy, so the input stream is consumed at most once, and only if some parameter is
   * object-typed.
   */
  private lazy val requestContent: String = request.getInputStream.mkString

  /**
   * Builds a fresh HttpRequest in the given context for each object-typed parameter. Its headers
   * are created after the version, URI and content are set, because they link to this object's id.
   */
  private def createHttpRequest(paramName: String, request: IMxRuntimeRequest): IDravivoObject = {
    // The whole request body is read into one string once. Every object-typed parameter shares
    // that string.
    val content = requestContent

    traceRequest(paramName, content)

    val httpRequest = integration.core.instantiate(context, SystemModuleConstants.HTTP_REQUEST)
    httpRequest.setValue(context, SystemModuleConstants.HTTP_MESSAGE_HTTP_VERSION, RestMicroflowArguments.DefaultVersion)
    httpRequest.setValue(context, SystemModuleConstants.HTTP_REQUEST_URI, UriUtil.fullUrl(request))
    httpRequest.setValue(context, SystemModuleConstants.HTTP_MESSAGE_CONTENT, content)
    createHttpHeaders(paramName, httpRequest)

    httpRequest
  }

  /**
   * Creates one HttpHeader object per header pair and links each one to the request through the
   * association set to httpRequest.getId. Nothing is returned; the links are the only connection.
   */
  private def createHttpHeaders(paramName: String, httpRequest: IDravivoObject): Unit = {
    val headers = HttpHeaders(request)
    traceHeaders(paramName, headers)
    headers.foreach { (key, value) =>
      val newHeader = integration.core.instantiate(context, SystemModuleConstants.HTTP_HEADER)
      newHeader.setValue(context, SystemModuleConstants.HTTP_HEADER_KEY, key)
      newHeader.setValue(context, SystemModuleConstants.HTTP_HEADER_VALUE, value)
      newHeader.setValue(context, SystemModuleConstants.HTTP_HEADERS_ASSOCIATION, httpRequest.getId)
    }
  }

  /**
   * Repeats the version, URI and content that createHttpRequest stores. fullUrl is recomputed here
   * only when trace logging is on.
   */
  private def traceRequest(paramName: String, content: String): Unit = {
    if (logger.isTraceEnabled) {
      logger trace
        s"""Creating an HttpRequest for microflow parameter '$paramName':
           |${SystemModuleConstants.HTTP_MESSAGE_HTTP_VERSION}: ${RestMicroflowArguments.DefaultVersion}
           |${SystemModuleConstants.HTTP_REQUEST_URI}: ${UriUtil.fullUrl(request)}
           |${SystemModuleConstants.HTTP_MESSAGE_CONTENT}: $content""".stripMargin
    }
  }

  private def traceHeaders(paramName: String, headers: HttpHeaders): Unit = {
    if (logger.isTraceEnabled) {
      // An empty header collection logs a distinct message instead of an empty listing.
      if (headers.headers.isEmpty) {
        logger trace s"There are no headers for the HttpRequest in microflow parameter '$paramName'"
      } else {
        logger trace
          s"""Adding headers to the HttpRequest in microflow parameter '$paramName':
             |${headers.mkStringTrace}""".stripMargin
      }
    }
  }

}

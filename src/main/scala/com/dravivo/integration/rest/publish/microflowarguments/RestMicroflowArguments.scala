/*
 * Builds the arguments for a microflow called through a published REST operation, as a map from
 * parameter name to optional value. The microflow engine supplies the input parameter types, and
 * parameters typed as HttpRequest or HttpResponse are filled first, from the optional bundle or
 * newly created. Each declared operation parameter is then converted according to where it comes
 * from: path, query, body, header or form. The result is a Failure as soon as one operation
 * parameter fails.
 */
package com.dravivo.integration.rest.publish.microflowarguments

import java.util.Locale

import cats.Eval
import cats.implicits._
import com.dravivo.basis.action.Context
import com.dravivo.basis.value.{DravivoValue, PrimitiveValue}
import com.dravivo.integration.http.{HttpMicroflowParameterBundle, MxRuntimeRequestUtil}
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.constants.SystemModuleConstants
import com.dravivo.integration.model.rest.ModelRestOperationParameterType
import com.dravivo.integration.model.rest.ModelRestOperationParameterType._
import com.dravivo.integration.rest.publish._
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.systemwideinterfaces.core.IDataType

import scala.util.Try

class RestMicroflowArguments(context: Context, integration: InternalIntegration, logger: ILogNode) {

  def apply(
      microflowDefinition: RestMicroflowDefinition,
      request: IMxRuntimeRequest,
      requestContent: Eval[Array[Byte]],
      parameterBundle: Option[HttpMicroflowParameterBundle],
      pathArguments: Map[String, String]
  ): Try[Map[String, Option[DravivoValue]]] = {
    val microflowName = microflowDefinition.microflowName
    val mfParameters = integration.microflowEngine.getMicroflowInputParameterTypes(microflowName)

    // HttpRequest and HttpResponse parameters are copied from the bundle when present, otherwise created
    val httpArguments = mfParameters collect {
      case (name, dataType) if dataType.getObjectType == SystemModuleConstants.HTTP_REQUEST =>
        // getOrElse takes its argument by name, so a new HttpRequest object is built only when
        // there is no bundle or the bundle's copy yields None.
        val httpRequest = parameterBundle
          .flatMap(_.copyHttpRequest(context, integration.core))
          .getOrElse(
            new HttpRequestArgument(context, integration, logger).apply(
              name,
              contentLeftEmpty(microflowDefinition, mfParameters, request),
              request,
              requestContent
            )
          )
        name -> Some(httpRequest)

      case (name, dataType) if dataType.getObjectType == SystemModuleConstants.HTTP_RESPONSE =>
        val httpResponse = parameterBundle
          .flatMap(_.copyHttpResponse(context, integration.core))
          .getOrElse(new HttpResponseArgument(context, integration).apply)
        name -> Some(httpResponse)
    }

    // sequence over the Vector of Try values stops at the first Failure. If two parameters share a
    // microflow parameter name, toMap keeps the later one.
    val operationArguments =
      microflowDefinition.parameters.toVector
        .map { parameter =>
          argument(microflowDefinition, parameter, request, requestContent, pathArguments) map
            (parameter.microflowParameterName -> _)
        }
        .sequence
        .map(_.toMap)

    // Operation arguments are on the right of ++, so on a name clash they replace the HttpRequest
    // or HttpResponse argument.
    operationArguments map (arguments => httpArguments ++ arguments)
  }

  /**
   * Gives HttpRequestArgument its content flag. For example, a non-multipart request whose
   * definition has an import mapping yields false, whatever the parameter types are.
   */
  private def contentLeftEmpty(
      microflowDefinition: RestMicroflowDefinition,
      microflowParameters: Map[String, IDataType],
      request: IMxRuntimeRequest
  ): Boolean = {
    import MxRuntimeRequestUtil.RichIMxRuntimeRequest

    // True for multipart requests, or when there is no import mapping and some Dravivo object
    // parameter's type passes isSubClassOf against FileDocument.
    request.isMultipart || (
      microflowDefinition.importMapping.isEmpty &&
        microflowParameters.exists {
          case (_, dataType) =>
            // The FileDocument constant is passed first and the parameter's object type second.
            dataType.isDravivoObject && integration.core
              .isSubClassOf(SystemModuleConstants.FILE_DOCUMENT, dataType.getObjectType)
        }
    )
  }

  private def argument(
      microflowDefinition: RestMicroflowDefinition,
      parameter: RestOperationParameter,
      request: IMxRuntimeRequest,
      requestContent: Eval[Array[Byte]],
      pathArguments: Map[String, String]
  ): Try[Option[DravivoValue]] =
    // Picks the conversion from the parameter's declared source. Path values come from the already
    // extracted pathArguments, and the other sources read the request itself.
    parameter.parameterType match {
      case PATH   => pathArgument(parameter, pathArguments)
      case QUERY  => new QueryArgument(logger).getValue(parameter, request)
      case BODY   => bodyArgument(microflowDefinition, parameter, request, requestContent, pathArguments)
      case HEADER => new HeaderArgument(logger).getValue(parameter, request)
      case FORM   => FormArgument(parameter, request, context, integration, logger)
    }

  private def pathArgument(
      parameter: RestOperationParameter,
      pathArguments: Map[String, String]
  ): Try[Option[PrimitiveValue]] = {
    // pathArguments is looked up by the parameter name lower-cased with Locale.ROOT, so its keys
    // must be lower-cased the same way. Option turns a null map value into None.
    val rawValue = Option(pathArguments(parameter.name.toLowerCase(Locale.ROOT)))
    ParseArgumentValue(rawValue, parameter, ModelRestOperationParameterType.PATH)
  }

  private def bodyArgument(
      microflowDefinition: RestMicroflowDefinition,
      parameter: RestOperationParameter,
      request: IMxRuntimeRequest,
      requestContent: Eval[Array[Byte]],
      pathArguments: Map[String, String]
  ): Try[Option[DravivoValue]] =
    // With an import mapping, the body becomes an object or a list. Without one, the raw bytes are
    // handed over as a file document.
    microflowDefinition.importMapping match {
      case Some(importMapping) =>
        // requestContent.value forces the lazily supplied body bytes at this point.
        new ObjectOrListArgument(context, integration, logger).apply(
          microflowDefinition,
          parameter,
          importMapping,
          request,
          requestContent.value,
          pathArguments
        )
      case _ =>
        new FileDocumentArgument(context, integration, logger).apply(parameter, Some(requestContent.value))
    }
}

/*
 * Turns a request body into an object or list argument for a microflow by running an import
 * mapping over it. apply first picks XML or JSON from the request's Content-Type, limited to the
 * types the mapping supports. It then parses an optional mapping argument from the path arguments,
 * builds an ImportParameter and streams the body through the integration's importer. The imported
 * objects become a ListValue for list parameters, or the first object (or None) otherwise. An
 * unsupported content type, a bad path argument and an import failure all return as a Failure.
 */
package com.dravivo.integration.rest.publish.microflowarguments

import java.io.ByteArrayInputStream

import com.dravivo.basis.action.Context
import com.dravivo.basis.value.{ListValue, _}
import com.dravivo.http.HttpHeaders._
import com.dravivo.http.mediatype.{JsonMediaType, XmlMediaType}
import com.dravivo.integration.importer.ImportParameter
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.importmappings.ModelImportMapping
import com.dravivo.integration.model.microflows.ModelContentType
import com.dravivo.integration.model.rest.ModelRestOperationParameterType
import com.dravivo.integration.rest.publish._
import com.dravivo.integration.util.MappingUtil.RichMapping
import com.dravivo.integration.util.StringUtil._
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.systemwideinterfaces.core.IDataType

import scala.util.{Failure, Success, Try}

class ObjectOrListArgument(context: Context,
                           integration: InternalIntegration,
                           logger: ILogNode) {

  def apply(microflowDefinition: RestMicroflowDefinition,
            parameter: RestOperationParameter,
            importMapping: ModelImportMapping,
            request: IMxRuntimeRequest,
            requestContent: Array[Byte],
            pathArguments: Map[String, String]): Try[Option[DravivoValue]] = {
    // The guard skips building the interpolated message when debug logging is off.
    if (logger.isDebugEnabled) {
      logger.debug(s"Running import mapping for microflow parameter '${
        parameter.microflowParameterName
      }' (operation parameter '${
        parameter.name
      }') of type '${parameter.dataType.getObjectType}'.")
    }

    // map gives a Try only when a supported content type was found; the trailing getOrElse turns
    // None into a BodyParseException.
    getModelContentType(request, importMapping).map { modelContentType =>

      // Single occurrence is only supported when the mapping has a message definition
      val supportsSingleOccurrence = !importMapping.messageDefinition.isNullOrEmpty

      for {
        // A Failure here stops the for before any import runs.
        importMappingArgument <- getArgument(pathArguments, importMapping)
        // The last flag is true only when the mapping has a message definition and the parameter
        // is not a list.
        importParameter = new ImportParameter(
          importMapping,
          importMappingArgument,
          Some(microflowDefinition.objectHandlingBackup),
          false,
          -1,
          microflowDefinition.commit,
          supportsSingleOccurrence && !parameter.dataType.isList
        )
        importedValue <- integration.doImportStream(context, new ByteArrayInputStream(requestContent), importParameter, modelContentType)
      } yield {
        // For a non-list parameter only the head is kept: three imported objects yield just the
        // first, and zero yield None.
        if (parameter.dataType.isList) Some(ListValue(importedValue))
        else if (importedValue.isEmpty) None
        else Some(ObjectValue(importedValue.head))
      }

    } getOrElse Failure(BodyParseException("Unsupported Content-Type header.", ModelRestOperationParameterType.BODY, None))
  }

  private def getModelContentType(request: IMxRuntimeRequest, importMapping: ModelImportMapping): Option[ModelContentType] = {
    val supportedModelContentType = importMapping.supportedContentTypes

    // When no case matches, the result is None, e.g. a JSON Content-Type against a mapping that
    // supports only XML.
    request.contentType.collectFirst {
      case XmlMediaType() if supportedModelContentType.contains(ModelContentType.XML) => ModelContentType.XML
      case JsonMediaType() if supportedModelContentType.contains(ModelContentType.JSON) => ModelContentType.JSON
    }
  }

  private def getArgument(pathArguments: Map[String, String],
                          importMapping: ModelImportMapping): Try[Option[PrimitiveValue]] = {

    val dataType = integration.core.createDataType(importMapping.parameterDataType)

    // Only the first path argument is used, and with several entries which one comes first follows
    // the Map's iteration order. A mapping whose parameter type is Unknown gets Success(None).
    pathArguments.headOption match {
      case Some((name, value))
        if dataType.getType != IDataType.DataTypeEnum.Unknown =>
        // Option(value) turns a null path value into None before parsing.
        ParseArgumentValue(Option(value), dataType, name, ModelRestOperationParameterType.PATH)

      case _ =>
        Success(None)
    }
  }

}

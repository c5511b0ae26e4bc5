/*
 * Turns a REST request body into an object or list microflow argument by running the parameter's
 * import mapping. The extractor admits only list or object parameters that have a mapping. apply
 * then picks XML or JSON from the Content-Type and builds an ImportParameter, seeded with the
 * first path argument if one applies. It streams the request bytes through the importer and wraps
 * the result.
 */
package com.dravivo.integration.service.rest.microflowarguments

import scala.util.{Failure, Success, Try}
import com.dravivo.http.mediatype.{JsonMediaType, XmlMediaType}
import com.dravivo.integration.importer.ImportParameter
import com.dravivo.integration.model.{ListValue, DravivoValue, ObjectValue, PrimitiveValue}
import com.dravivo.integration.model.importmappings.ModelImportMapping
import com.dravivo.integration.model.microflows.ModelContentType
import com.dravivo.integration.model.rest.ModelRestOperationParameterType
import com.dravivo.integration.service.rest.BodyParseException
import com.dravivo.integration.util.MappingUtil._
import com.dravivo.integration.util.StringUtil._
import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum
import java.io.ByteArrayInputStream
import com.dravivo.http.HttpHeaders.RichMxRuntimeRequest

object ObjectOrListArgument {

  /**
   * Yields None for any type that is neither a list nor an object, and also when the context has
   * no import mapping.
   */
  def unapply(r: OperationMicroflowContext): Option[ObjectOrListArgument] = {
    if (!r.dataType.isList && !r.dataType.isDravivoObject)
      return None

    r.importMapping.map { importMapping =>
      ObjectOrListArgument(r, importMapping)
    }
  }

}

case class ObjectOrListArgument(r: OperationMicroflowContext, importMapping: ModelImportMapping) {

  def apply(): Try[Option[DravivoValue]] = {
    if (r.logger.isDebugEnabled) {
      r.logger.debug(
        s"Running import mapping for microflow parameter '${r.microflowParameterName}' (operation parameter '${r.operationParameterName}') of type '${r.dataType.getObjectType}'."
      )
    }

    val modelContentType = getModelContentType(r, importMapping)
    // A missing Content-Type, a type other than XML or JSON, or one the mapping does not support
    // all end here.
    if (modelContentType == None) {
      return Failure(
        new BodyParseException(
          "Unsupported Content-Type header.",
          ModelRestOperationParameterType.BODY,
          None
        )
      )
    }

    // Single occurrence is requested only for non-list parameters whose mapping has a message
    // definition.
    val supportsSingleOccurrence = !importMapping.getMessageDefinition.isNullOrEmpty

    // A Failure from parsing the path argument or from the import stops the chain and is returned
    // as is.
    val importedValue = for {
      importMappingArgument <- getArgument(r, importMapping)
      parameter = ImportParameter(
        importMapping,
        importMappingArgument,
        Some(r.objectHandlingBackup),
        false,
        -1,
        r.commitType,
        supportsSingleOccurrence && !r.dataType.isList
      )
      importedValue <- r.integration.doImportStream(
        r.context,
        Left(new ByteArrayInputStream(r.requestContent)),
        parameter,
        modelContentType
      )
    } yield importedValue

    importedValue map { value =>
      if (r.dataType.isList)
        Some(ListValue(value))
      else {
        // An object parameter keeps only the first imported value, and an empty import gives None,
        // not an error.
        if (value.isEmpty)
          None
        else
          Some(ObjectValue(value.head))
      }
    }
  }

  private def getModelContentType(r: OperationMicroflowContext, importMapping: ModelImportMapping): Option[ModelContentType] = {
    val supportedModelContentType = importMapping.supportedContentTypes
    r.request.contentType collectFirst {
      case XmlMediaType() if supportedModelContentType contains ModelContentType.XML   => ModelContentType.XML
      case JsonMediaType() if supportedModelContentType contains ModelContentType.JSON => ModelContentType.JSON
    }
  }

  private def getArgument(r: OperationMicroflowContext, importMapping: ModelImportMapping): Try[Option[PrimitiveValue]] = {
    val dataType = r.integration.core.createDataType(importMapping.getParameterDataType)
    (r.pathArguments.headOption, dataType.getType) match {
      // Only the first path argument is parsed, and only when the mapping's parameter type is
      // known; otherwise no argument is passed.
      case (Some((_, value)), typ) if typ != DataTypeEnum.Unknown =>
        ParseArgumentValue(value, dataType)
      case _ =>
        Success(None)
    }
  }

}

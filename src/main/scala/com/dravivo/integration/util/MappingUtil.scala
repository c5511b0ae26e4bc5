/*
 * Adds content-type rules to mapping documents. supportedContentTypes works out the allowed types
 * from which schema sources are set. resolveContentType checks a requested type against those
 * sources, or falls back to the first supported type when none is given.
 */
package com.dravivo.integration.util

import com.dravivo.integration.model.mappings.ModelMappingDocument
import com.dravivo.integration.model.microflows.ModelContentType
import com.dravivo.integration.util.StringUtil.RichString
import com.dravivo.systemwideinterfaces.DravivoRuntimeException

import scala.util.{Failure, Success, Try}

object MappingUtil {
  final implicit class RichMapping(val mapping: ModelMappingDocument) extends AnyVal {
    def supportedContentTypes: Vector[ModelContentType] =
      // With neither an XML schema nor an imported web service, a JSON structure limits the
      // mapping to JSON; with no source set at all, both types are allowed, JSON first.
      if (mapping.getXmlSchema.isNullOrEmpty && mapping.getImportedWebService.isNullOrEmpty)
        if (!mapping.getJsonStructure.isNullOrEmpty) Vector(ModelContentType.JSON) else Vector(ModelContentType.JSON,ModelContentType.XML)
      else Vector(ModelContentType.XML)

    def resolveContentType(contentType: Option[ModelContentType]): Try[ModelContentType] = contentType match {
      // A message definition alone is enough to permit XML here, unlike in supportedContentTypes.
      case Some(ModelContentType.XML) if (mapping.getXmlSchema.isNullOrEmpty && mapping.getImportedWebService.isNullOrEmpty && mapping.getMessageDefinition.isNullOrEmpty) =>
        Failure(new DravivoRuntimeException("Content type XML is not supported for JSON-based mappings"))
      case Some(ModelContentType.XML) =>
        Success(ModelContentType.XML)
      case Some(ModelContentType.JSON) if (mapping.getJsonStructure.isNullOrEmpty && mapping.getMessageDefinition.isNullOrEmpty) =>
        Failure(new DravivoRuntimeException("Content type JSON is not supported for XML-based mappings"))
      case Some(x @ ModelContentType.JSON) =>
        Success(x)
      case None =>
        // Example: no schema, web service or JSON structure gives Vector(JSON, XML), so JSON is
        // chosen.
        Success(supportedContentTypes.head)
    }
  }
}

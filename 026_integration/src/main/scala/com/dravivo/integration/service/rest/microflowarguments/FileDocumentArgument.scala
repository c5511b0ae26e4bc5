/*
 * An extractor for microflow parameters whose object type the core reports as a subclass of
 * FILE_DOCUMENT. For a match, it creates a new object of that type and stores the raw request body
 * as its content. Any other type yields None, so the next extractor can be tried.
 */
package com.dravivo.integration.service.rest.microflowarguments

import java.io.ByteArrayInputStream

import com.dravivo.integration.model.{DravivoValue, ObjectValue}
import com.dravivo.integration.model.constants.SystemModuleConstants._

import scala.util.Try

object FileDocumentArgument {
  def unapply(r: OperationMicroflowContext): Option[Try[Option[DravivoValue]]] =
    if (r.integration.core.isSubClassOf(FILE_DOCUMENT, r.dataType.getObjectType))
      Some(createFileDocument(r))
    else
      None

  private def createFileDocument(r: OperationMicroflowContext): Try[Option[DravivoValue]] = {
    val objectType = r.dataType.getObjectType;
    if (r.logger.isTraceEnabled)
      r.logger.trace(s"Creating an instance of '$objectType' for microflow parameter '${r.microflowParameterName}' (operation parameter '${r.operationParameterName}').")
    // Failures during instantiation or content storage are captured as a Failure rather than
    // thrown, so the caller gets Some(Failure) instead of None.
    Try {
      import r.integration.core
      val fileDocument = core.instantiate(r.context, objectType)
      core.storeFileDocumentContent(r.context, fileDocument, new ByteArrayInputStream(r.requestContent))
      Some(ObjectValue(fileDocument))
    }
  }
}

/*
 * Extractor that answers a microflow result typed as a subclass of the system file document with
 * the file's content as a binary response. unapply checks the type. For an object value, it then
 * asks the file-document processor for the stored file length. That length becomes the
 * Content-Length header, merged into the HTTP response the microflow set, if any. A result whose
 * value is not an object value falls through collect as None.
 */
package com.dravivo.integration.rest.publish.microflowresulthandling

import com.dravivo.http.HttpHeaders
import com.dravivo.basis.value.ObjectValue
import com.dravivo.integration.model.constants.SystemModuleConstants
import com.dravivo.integration.rest.publish.{ResponseType, ValueResponse}
import com.dravivo.integration.util.DravivoObjectUtil._
import com.dravivo.storage.FileNotFoundInStorageException
import com.dravivo.systemwideinterfaces.core.IDravivoObject

import scala.language.postfixOps
import scala.util.{Failure, Success, Try}

object FileDocumentMicroflowResultHandler extends RestMicroflowResultHandler {

  def unapply(r: MicroflowExecutionResult): Option[ResponseType] =
    if (r.dataType.isDravivoObject && (r.integration.core isSubClassOf(SystemModuleConstants.FILE_DOCUMENT, r.dataType.getObjectType))) {
      r.value collect {
        case x: ObjectValue => getBinaryResponse(x.value, r)
      }
    }
    else None

  private def getBinaryResponse(fileDocumentObject: IDravivoObject, r: MicroflowExecutionResult): ValueResponse = {
    Try {
      r.integration.component.fileDocumentProcessor.getFileDocumentFileLength(r.context, fileDocumentObject)
    } match {
      case Success(length) => getBinaryResponse(fileDocumentObject, length, r)
      // A file missing from storage gives an empty value response rather than an error, while any
      // other failure is rethrown unchanged.
      case Failure(_: FileNotFoundInStorageException) => ValueResponse(None)
      case Failure(e) => throw e
    }
  }

  private def getBinaryResponse(fileDocumentObject: IDravivoObject, fileLength: Long, r: MicroflowExecutionResult): ValueResponse = {
    val fileContent = fileDocumentObject.getFileDocumentContent(r.integration.core, r.context)

    r.httpResponse match {
      case Some(obj) =>
        // The microflow's own headers and status code are kept, with Content-Length taken from the
        // stored length, not the content.
        val headers = obj.headers.set(HttpHeaders.`Content-Length`, fileLength toString)
        ValueResponse(fileContent, headers, obj.statusCode)
      case None =>
        val headers = HttpHeaders(Vector((HttpHeaders.`Content-Length`, fileLength toString)))
        ValueResponse(fileContent, headers)
    }
  }

}

package com.dravivo.integration.rest

import com.dravivo.integration.util.StringUtil.RichString
import com.dravivo.m2ee.api.IMxRuntimeRequest

import scala.util.{Failure, Success, Try}

sealed trait ODataPath {
  val path: String
  val service: String

  override def toString(): String = path
}

case class ODataServicePath(path: String, service: String) extends ODataPath

case class ODataMetadataPath(path: String, service: String) extends ODataPath

case class ODataQueryPath(path: String, service: String) extends ODataPath

object ODataPath {

  def apply(request: IMxRuntimeRequest): Try[ODataPath] = {
    val path = RequestUtil.getRequestUri(request)
    // The first segment is the service name; slashes and parentheses separate segments
    path.split("[/\\(\\)]") match {
      // An empty URI splits to Array("") and a separators-only URI to Array(), so both land here as a
      // 400 failure.
      case segments if segments.forall(_.isNullOrEmpty) =>
        Failure(new ODataException(400, RequestUtil.getCannotProcessUriMessage(request), None))
      case Array(service) =>
        Success(ODataServicePath(path, service))
      // Split drops trailing empty segments, so "svc/$metadata/" also counts as metadata.
      case Array(service, "$metadata") =>
        Success(ODataMetadataPath(path, service))
      // Any other path with more than one segment is treated as a query on the first segment's
      // service.
      case Array(service, _*) =>
        Success(ODataQueryPath(path, service))
    }
  }

}

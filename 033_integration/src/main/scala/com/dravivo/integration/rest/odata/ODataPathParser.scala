/*
 * Turns an incoming request into an OData path by matching the request URI against the given
 * published services. When the whole URI does not parse, trailing segments are dropped one by one
 * until a prefix parses, so the result can still name the service while reporting not found. Only
 * an entity-set result has its query string parsed too, and errors are logged only when tracing is
 * on.
 */
package com.dravivo.integration.rest.odata

import com.dravivo.integration.model.odata.{ODataQueryPath, _}
import com.dravivo.integration.model.rest.ModelPublishedODataService
import com.dravivo.integration.rest.odata.uriparser.ODataUriPackratParser
import com.dravivo.integration.rest.{ODataException, RequestUtil}
import com.dravivo.integration.service._
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.IMxRuntimeRequest

import scala.util.{Failure, Success, Try}

object ODataPathParser {

  case class ODataEntities(service: ModelPublishedODataService, resourcePath: Seq[ResourcePathStep], count: Boolean) extends SourceNode with ODataPath

  case class ODataWrongPath(service: ModelPublishedODataService, statusCode: ErrorResponse) extends ODataPath

  def apply(services: List[ModelPublishedODataService], request: IMxRuntimeRequest, logger: ILogNode): Try[ODataPath] = {
    val parser = new ODataUriPackratParser(services)

    val requestUri = RequestUtil.getRequestUri(request)
    val path = parsePath(requestUri, parser, logger, request)

    path match {
      // Only entity-set results carry query options. The query string is read with its leading
      // question mark and parsed by the same parser that matched the path.
      case Success(ODataEntities(service, resourcePath, count)) =>
        val queryOperations = parser.parseODataQuery(RequestUtil.getParamsString(request, withQuestionMark = true))
        queryOperations match {
          case Success(operations) => Success(ODataQueryPath(service, resourcePath, count, operations))
          // A bad query string is not a failure of the whole call: it becomes a wrong path with a
          // bad-request response for the matched service.
          case Failure(ex) =>
            if (logger.isTraceEnabled) logger.error(ex)
            Success(ODataWrongPath(service, BadRequestResponse(RequestUtil.getCannotProcessUriMessage(request))))
        }

        // Any other parsed path, including a wrong path built while parsing the path, is passed on
        // unchanged.
        case Success(otherwise)   => Success(otherwise)

        // Here no prefix of the URI named a service, so the result is a not-found exception.
        case Failure(ex)          =>
          if (logger.isTraceEnabled) logger.error(ex)
          Failure(ODataException(ResourceNotFoundResponse(RequestUtil.getCannotProcessUriMessage(request))))
    }
  }

  private def parsePath(path: String, parser: ODataUriPackratParser, logger: ILogNode, request: IMxRuntimeRequest): Try[ODataPath] = {

    parser.parseODataResource(path) match {

      case Success(x) => Success(x)

      case Failure(ex) =>
        // The last segment is cut off and the shorter path is tried again. For "/svc/Bad/x",
        // "/svc/Bad" is tried, then "/svc". The first prefix that parses supplies the service, and
        // the result reports not found.
        if (path.contains('/')) {
          val newPath = path.substring(0, path.lastIndexOf('/'))
          parsePath(newPath, parser, logger, request) match {
            case Success(x) => Success(ODataWrongPath(x.service, ResourceNotFoundResponse(RequestUtil.getCannotProcessUriMessage(request))))
            // Only the innermost failure logs its exception. The outer levels just pass the
            // not-found failure up.
            case Failure(_) => Failure(ODataException(ResourceNotFoundResponse(RequestUtil.getCannotProcessUriMessage(request))))
          }
        } else {
          if (logger.isTraceEnabled) logger.error(ex)
          Failure(ODataException(ResourceNotFoundResponse(RequestUtil.getCannotProcessUriMessage(request))))
        }
    }
  }
}

package com.dravivo.integration.odata.publish

import cats.data.NonEmptyList
import com.dravivo.integration.data.odata.{ODataException, StatusErrorResponse}
import com.dravivo.integration.model.odata.{ODataQueryPath, PublishedODataService, ResourcePathStep}
import com.dravivo.integration.odata.publish.uriparser.ODataUriPackratParser
import com.dravivo.logging.ILogNode

import akka.http.scaladsl.model.StatusCodes.{BadRequest, NotFound}

import scala.util.{Failure, Success, Try}

/**
 * Parses the path of an OData request (below odata/) and its query options: a service, its
 * $metadata, an entity set with its resource path, an action or a $query segment.
 */
object ODataPathParser {

  sealed trait ODataPath {
    def service: PublishedODataService
  }

  case class ODataServicePath(service: PublishedODataService) extends ODataPath

  case class ODataMetadataPath(service: PublishedODataService) extends ODataPath

  case class ODataEntities(service: PublishedODataService, resourcePath: NonEmptyList[ResourcePathStep], count: Boolean) extends ODataPath

  case class ODataUnboundActionPath(service: PublishedODataService, name: String) extends ODataPath

  case class ODataQuerySegmentPath(service: PublishedODataService, step: ResourcePathStep) extends ODataPath

  /**
   * An entity path comes back as the query it asks (Right); a query option that does not parse is a
   * 400, a path that does not parse a 404.
   */
  def apply(parser: ODataUriPackratParser, path: String, query: Map[String, String], logger: ILogNode): Try[Either[ODataPath, ODataQueryPath]] =
    parsePath(parser, path, logger).flatMap {
      case ODataEntities(service, resourcePath, count) =>
        parser.parseODataQuery(service, query) match {
          case Success(operations) => Success(Right(ODataQueryPath(service, resourcePath, count, operations)))
          case Failure(e) =>
            logger.debug(s"Query options of '$path' do not parse: ${e.getMessage}")
            Failure(ODataException(StatusErrorResponse(BadRequest, cannotProcess(path, query))))
        }
      case other => Success(Left(other))
    }

  /** On failure, the path without its last segment is tried: a service's unknown resource is a 404 too. */
  private def parsePath(parser: ODataUriPackratParser, path: String, logger: ILogNode): Try[ODataPath] =
    parser.parseODataResource(path) match {
      case Success(p) => Success(p)
      case Failure(e) =>
        logger.debug(s"Path '$path' does not parse: ${e.getMessage}")
        Failure(ODataException(StatusErrorResponse(NotFound, cannotProcess(path, Map.empty))))
    }

  private def cannotProcess(path: String, query: Map[String, String]): String = {
    val params = if (query.isEmpty) "" else s" with params '${query.map { case (k, v) => s"$k=$v" }.mkString("&")}'"
    s"Server cannot process the given uri '$path'$params."
  }
}

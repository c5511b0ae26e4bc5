/*
 * Parses request paths and query strings for a set of published OData services into typed path and
 * query-operation values. The path parsers are built once per instance. Each has one alternative
 * per service, action or entity, folded into a single ordered choice that starts from an
 * always-failing parser. Longer paths are tried first, so a shorter prefix cannot match first and
 * leave input unconsumed. Navigation, resource-path, count and query-value parsing are delegated
 * to an ODataQueryParser for each service's OData version, whose results are rewrapped as this
 * parser's results. parseODataResource parses a whole path, while parseODataQuery parses each
 * known query key separately and rejects any other key.
 */
package com.dravivo.integration.odata.publish.uriparser

import cats.data.NonEmptyList
import cats.syntax.option._
import com.dravivo.integration.data.uriparser.ODataQueryParser
import com.dravivo.integration.model.odata._
import com.dravivo.integration.odata.publish.ODataPathParser._

import scala.reflect.ClassTag
import scala.util._
import scala.util.parsing.combinator._

class ODataUriPackratParser(services: List[PublishedODataService]) extends JavaTokenParsers with PackratParsers {

  // Services with the longest path are tried first
  private val orderedServices = services.sortBy(s => -s.model.path.length)

  /**
   * With |, the first alternative that succeeds wins and is not retried. For example, a service at
   * "a/b" must come before one at "a", or "a" would match "a/b" and the full-input check would
   * then fail.
   */
  private val servicesPath: PackratParser[ODataServicePath] =
    orderedServices.map(servicePath).foldLeft[PackratParser[ODataServicePath]](failure(""))(_ | _)

  private def servicePath(service: PublishedODataService): PackratParser[ODataServicePath] = {
    literal(service.model.path) <~ opt(literal("/")) ^^^ ODataServicePath(service)
  }

  private val actions: PackratParser[ODataUnboundActionPath] =
    orderedServices.flatMap { s =>
      // Within each service, action names are also sorted longest first, while the services keep
      // their longest-path-first order.
      s.microflows.map(_.model.exposedName).sortBy(-_.length).map(name => action(s, name))
    }.foldLeft[PackratParser[ODataUnboundActionPath]](failure(""))(_ | _)

  private def action(service: PublishedODataService, actionName: String): PackratParser[ODataUnboundActionPath] = {
    literal(service.model.path) ~> literal("/") ~> literal(actionName) ^^^ ODataUnboundActionPath(service, actionName)
  }

  private val servicesMetadata: PackratParser[ODataMetadataPath] =
    orderedServices.map(serviceMetadata).foldLeft[PackratParser[ODataMetadataPath]](failure(""))(_ | _)

  private def serviceMetadata(service: PublishedODataService): PackratParser[ODataMetadataPath] = {
    // One trailing slash after "$metadata" is accepted.
    literal(service.model.path) ~> literal("/$metadata") <~ opt(literal("/")) ^^^ ODataMetadataPath(service)
  }

  // Entity paths of all services, the longest full path first
  private val entities = orderedServices.flatMap { s => s.entities.map(r => (s, r.model.path)) }.sortBy { case (service, path) => -(service.model.path + "/" + path).length }

  /**
   * An entity path followed by "/$query" and that version's query segment; only the service and
   * resource step are kept, and the parsed segment value is discarded.
   */
  private val querySegment: PackratParser[ODataQuerySegmentPath] = {
    entities.map { case (service, name) =>
      querySegmentPath(service, serviceEntity(service, name))
    }.foldLeft[PackratParser[ODataQuerySegmentPath]](failure(""))(_ | _)
  }

  private def querySegmentPath(service: PublishedODataService, resourceParser: PackratParser[(PublishedODataService, ResourcePathStep)]): PackratParser[ODataQuerySegmentPath] = {
    val underlyingParser = ODataQueryParser(service.model.oDataVersion)
    // The "/$query" segment parser comes from the separate version-specific instance, so it is
    // bridged through convertParser.
    resourceParser <~ (literal("/$query") ~> convertParser(underlyingParser)(underlyingParser.querySegment)) ^^ {
      case (s, step) => ODataQuerySegmentPath(s, step)
    }
  }

  private val serviceEntities = {
    entities.map { case (service, name) => serviceEntity(service, name) }.foldLeft[PackratParser[(PublishedODataService, ResourcePathStep)]](failure(""))(_ | _)
  }

  private def serviceEntity(service: PublishedODataService, entityName: String): PackratParser[(PublishedODataService, ResourcePathStep)] = {
    val versionSpecificParser = ODataQueryParser(service.model.oDataVersion)
    val collectionNavigation = convertParser(versionSpecificParser)(versionSpecificParser.collectionNavigation.?)
    // If the collection navigation is absent, the step gets EmptyExp as its predicate.
    literal(service.model.path) ~> literal("/") ~> literal(entityName) ~ collectionNavigation ^^ { case name ~ predicate =>
      service -> ResourcePathStep(name, predicate.getOrElse(EmptyExp))
    }
  }

  /**
   * flatMap chooses the resource-path parser for the matched service's OData version. Further
   * steps follow the first entity step, and no extra steps gives a one-element list.
   */
  lazy val oDataQuery: PackratParser[ODataEntities] = serviceEntities.flatMap { case (service, entity) =>
    resourcePath(ODataQueryParser(service.model.oDataVersion)) ^^ {
      case path ~ count => ODataEntities(service, NonEmptyList(entity, path.toList.flatten), count)
    }
  }

  /**
   * querySegment is tried before oDataQuery, which would otherwise match its entity prefix. |||
   * runs both actions and oDataQuery and keeps whichever consumes more input.
   */
  lazy val serviceURL: PackratParser[ODataPath] = querySegment | (actions ||| oDataQuery) | servicesMetadata | servicesPath

  def resourcePath(versionSpecificParser: ODataQueryParser): Parser[Option[Seq[ResourcePathStep]] ~ Boolean] =
    convertParserTupled(versionSpecificParser)(versionSpecificParser.resourcePath.? ~ versionSpecificParser.countDef)

  def parseODataResource(path: String): Try[ODataPath] = parseThis(serviceURL, path)

  def parseODataQuery(service: PublishedODataService, query: Map[String, String]): Try[QueryOperations] = {
    val underlyingParser = ODataQueryParser(service.model.oDataVersion)

    // A missing key gives Success(None); a present value must be fully consumed by the version's
    // parser.
    def parseIfPresent[T: ClassTag](key: String, parser: underlyingParser.PackratParser[T]): Try[Option[T]] =
      query.get(key) match {
        case Some(value) => parseThis(underlyingParser)(parser, value).map(_.some)
        case None => scala.util.Success(None)
      }

    // The Try comprehension stops at the first key that fails to parse. The unknown-argument check
    // runs only after all known keys have parsed.
    for {
      select <-  parseIfPresent(underlyingParser.selectKey, underlyingParser.selectValueParser)
      filter <-  parseIfPresent(underlyingParser.filterKey, underlyingParser.filterValueParser)
      orderBy <- parseIfPresent(underlyingParser.orderByKey, underlyingParser.orderByValueParser)
      expand <-  parseIfPresent(underlyingParser.expandKey, underlyingParser.expandValueParser)
      top <- parseIfPresent(underlyingParser.topKey, underlyingParser.topValueParser)
      skip <-  parseIfPresent(underlyingParser.skipKey, underlyingParser.skipValueParser)
      inlineCount <- parseIfPresent(underlyingParser.inlineCountKey, underlyingParser.inlineCountValueParser)
      _ <- {
        val otherArguments = query -- List(underlyingParser.selectKey, underlyingParser.filterKey, underlyingParser.orderByKey,
          underlyingParser.expandKey, underlyingParser.topKey, underlyingParser.skipKey, underlyingParser.inlineCountKey)
        if (otherArguments.nonEmpty) scala.util.Failure(new Exception(s"Unexpected arguments ${otherArguments.keySet.mkString(",")}")) else scala.util.Success(())
      }
    } yield QueryOperations(select, filter, orderBy, expand, top, skip, inlineCount)
  }

  private def convertParser[A <: JavaTokenParsers, T: ClassTag](a: A)(parser: a.Parser[T]): this.Parser[T] =
    underlyingConvertParser[A, T, T](a)(parser, identity)

  private def convertParserTupled[A <: JavaTokenParsers, T1: ClassTag, T2: ClassTag](a: A)(parser: a.Parser[a.~[T1, T2]]): this.Parser[T1 ~ T2] = {
    // Rebuilds the other instance's ~ pair as this instance's ~, because the two path-dependent
    // types differ.
    underlyingConvertParser[A, a.~[T1, T2], T1 ~ T2](a)(parser, { case a.~(t1: T1, t2: T2) => new ~(t1, t2) })
  }

  // Re-wraps the results of a parser from another Parsers instance as results of this one
  private def underlyingConvertParser[A <: JavaTokenParsers, In: ClassTag, Out: ClassTag](a: A)(parser: a.Parser[In], f: In => Out): this.Parser[Out] =
    { (in: Input) =>
      // The casts let the foreign parser read from this parser's current position and pass its
      // remaining input back. Success, Failure and Error each map to this instance's counterpart.
      parser(in.asInstanceOf[a.Input]) match {
        case a.Success(x: In, next) => Success(f(x), next.asInstanceOf[Input])
        case a.Failure(msg, next) => Failure(msg, next.asInstanceOf[Input])
        case a.Error(msg, next) => Error(msg, next.asInstanceOf[Input])
      }
    }

  private def parseThis[T: ClassTag](p: PackratParser[T], s: String): Try[T] = parseThis(this)(p, s)

  /**
   * parseAll requires the whole input to be consumed. Both failure and error become a Failure
   * carrying the parser's message.
   */
  private def parseThis[A <: JavaTokenParsers with PackratParsers, T: ClassTag](a: A)(parser: a.PackratParser[T], input: String): Try[T] =
    a.parseAll(parser, input) match {
      case a.Success(result: T, _) => scala.util.Success(result)
      case a.NoSuccess(msg, _) => scala.util.Failure(new Exception(msg))
    }
}

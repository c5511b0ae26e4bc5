/*
 * Answers OData requests. handle parses each request into a query, checks the caller's user roles,
 * then dispatches on the query type to write a service feed, the metadata document, a plain-text
 * count or an Atom XML data feed. Data queries run against data storage with limitXPath and stream
 * their rows into the shared ODataAtomXmlRepresentation, and paged resources also get a next-page
 * link rebuilt from the request's parameters. Failures raised inside handle are caught there and
 * turned into XML error responses, with a bad-request answer for limited XPath violations.
 */
package com.dravivo.integration.rest.odata

import java.nio.charset.StandardCharsets

import com.dravivo.datastorage.ExecutionContext
import com.dravivo.datastorage.exception
import com.dravivo.datastorage.exception.LimitedXPathViolationException
import com.dravivo.http.ContentType
import com.dravivo.integration.authentication.UserRoles
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.rest.ModelPublishedODataService
import com.dravivo.integration.rest.odata.representation.{MetadataRepresentation, ODataAtomXmlRepresentation, ServiceFeedRepresentation}
import com.dravivo.integration.rest.odata.uriparser.ODataUriParser
import com.dravivo.integration.rest.query.DataQuery
import com.dravivo.integration.rest.{ODataException, ODataUtil, RequestUtil}
import com.dravivo.integration.service._
import com.dravivo.integration.util.UriUtil
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject

class ODataModule(val integration: InternalIntegration, val logger: ILogNode) extends ServiceModule {

  import scala.collection.JavaConverters._

  /**
   * Shared by the data path and every error path; it is built once with the module rather than per
   * request.
   */
  private val representation: ODataAtomXmlRepresentation = new ODataAtomXmlRepresentation(integration, logger)

  def handle(context: IContext, request: IMxRuntimeRequest, response: IMxRuntimeResponse): Unit = {
    try {
      // Any exception thrown while parsing falls through to the catch clauses below.
      val query = new ODataUriParser(integration, logger).parse(context, request)

      // There is no default case, so a query of any other type raises a MatchError, which the
      // generic Exception clause turns into an internal-server-error response.
      query match {
        case serviceQuery: ODataServiceQuery =>
          validateUserRoles(context, serviceQuery.service)
          response.setCharacterEncoding(java.nio.charset.StandardCharsets.UTF_8.toString)
          response.setContentType(ContentType.`application/xml`)
          response.setStatus(200)

          val serviceFeedRepresentation = new ServiceFeedRepresentation(integration, context, request, response.getWriter, serviceQuery.service)
          serviceFeedRepresentation.write()

        case metadataQuery: ODataMetadataQuery =>
          validateUserRoles(context, metadataQuery.service)
          response.setCharacterEncoding(java.nio.charset.StandardCharsets.UTF_8.toString)
          response.setContentType(ContentType.`application/xml`)
          response.setStatus(200)

          val metadataRepresentation = new MetadataRepresentation(integration, context, response.getWriter, metadataQuery.service)
          metadataRepresentation.write()

        // Data queries pass two checks before anything is written: the service's user roles, then
        // meta-data access to the resource's entity.
        case query: DataQuery =>
          val odataService = query.service
          validateUserRoles(context, odataService)

          val entity: IMetaObject = integration.core.getMetaObject(query.resource.getDataEntity.getEntity)
          // A user without access to the entity gets the same not-found answer as for an unknown
          // resource; the real reason goes only to the log.
          if (!entity.hasMetaDataAccess(context)) {
            logger.warn("User '" + context.getSession.getUserName + "' tried accessing resource '"
              + query.resource.getPath + "' in service '" + query.service.getPath + "' but has no user roles for this resource.")
            throw ODataException(new ResourceNotFoundResponse("Resource not found for '" + query.resource.getPath + "'."))
          }

          // No content type is set yet, because the count and data handlers each set their own.
          response.setCharacterEncoding(StandardCharsets.UTF_8.toString)
          response.setStatus(200)

          val rootUrl = integration.http.getRootUrl(request)
          // The root URL plus 'odata/'; both the entry base URI and the next-page link are built
          // from it.
          val baseUri = UriUtil.concat(rootUrl, "odata/")
          val executionContext = integration.dataStorageConverters.asExecutionContext(context)

          // A count query is answered as a bare number instead of a feed of rows.
          if (query.isCount)
            handleCountQuery(context, executionContext, query, baseUri, response)
          else
            handleDataQuery(context, executionContext, query, baseUri, odataService, request, response)
      }

    } catch {
      // Listed ahead of the generic Exception clause so this violation gets its own bad-request
      // answer and is logged only as a warning.
      case le: LimitedXPathViolationException => this.handleLimitedXPathViolationException(le, response)
      case re: ODataException =>
        logger.error("Exception occurred while processing REST request.", re)
        handleODataException(re, response)
      // The full exception is logged, but the client sees only a generic message.
      case e: Exception =>
        logger.error("Exception occurred while processing REST request.", e)
        handleErrorResponse(new InternalServerErrorResponse("Exception occurred while processing REST request."), response)
    }
  }

  /**
   * Throws ServiceNotFoundResponse when the session's user holds none of the service's allowed
   * roles, so an unauthorised caller sees the service as missing rather than forbidden.
   */
  private def validateUserRoles(context: IContext, service: ModelPublishedODataService): Unit = {
    val session = context.getSession
    val isAllowed = new UserRoles(integration, service.getAllowedUserRoles.asScala).isCurrentUserAllowed(session)
    if (!isAllowed) {
      logger.warn("User '" + session.getUserName + "' tried accessing service '" + service.getPath + "' but has no user roles for this service.")
      throw ODataException(new ServiceNotFoundResponse(service.getPath))
    }
  }

  /**
   * Streams an Atom feed of the matching rows. With paging on, the query is cut to one page and a
   * next-page link is added; otherwise the request's limit and offset go to storage unchanged.
   */
  private def handleDataQuery(context: IContext, executionContext: ExecutionContext, dataQuery: DataQuery, baseUri: String,
                              odataService: ModelPublishedODataService, request: IMxRuntimeRequest, response: IMxRuntimeResponse): Unit = {
    response.setContentType(ContentType.`application/atom+xml`)
    // -1 means no inline count was requested. The inline count query applies neither limit nor
    // offset, so it counts every matching row.
    val count: Long = if (dataQuery.isInlineCount) {
      val countqb = integration.dataStorage.query(executionContext, dataQuery.getCountXpath)
        .limitXPath()

      countqb.single[Long]().asInstanceOf[Long]
    }
    else -1L

    val columns = ODataUtil.getRequiredColumns(context, integration, dataQuery)
    val sortColumns = dataQuery.getSorting

    if (dataQuery.resource.getUsePaging) {
      val pageSize = dataQuery.resource.getPageSize

      // With page size 20: a $top of 50 gives 20, a $top of 10 gives 10, and no $top (limit -1)
      // gives 20.
      val queryLimit: Long =
        if (dataQuery.limit != -1) Math.min(dataQuery.limit, pageSize)
        else pageSize

      // The part of $top that lies beyond this page is passed on to the next page link
      val limitToPassOn: Option[Long] =
        // With page size 20 and $top 50, the next link carries $top=30; a $top of 20 or less, or
        // -1, passes nothing on.
        if (dataQuery.limit > pageSize) Some(dataQuery.limit - pageSize)
        else None

      val qb = integration.dataStorage.query(executionContext, dataQuery.xpath)
        .limit(queryLimit)
        .offset(dataQuery.offset)
        .sorts(sortColumns)
        .columns(columns)
        .limitXPath()

      // The link and the feed are produced inside withStream, so rows are written while the result
      // stream is still open.
      qb.withStream(rowIterator => {
        // Peek into the iterator before it is written
        rowIterator.hasNext

        // The next $skip always moves on by a full page size, whatever this page returned: $skip
        // 40 with page size 20 gives 60.
        val nextSkip = dataQuery.offset + pageSize

        val uri = RequestUtil.getRequestUri(request)

        val params = RequestUtil.getParams(request)

        // The next link reuses the request's own parameters, with $skip replaced and, when needed,
        // $top replaced below.
        val paramsWithNewSkip = RequestUtil.getUpdatedParams(params, "$skip", nextSkip.toString)

        val paramsWithNewTop = limitToPassOn match {
          case Some(value) => RequestUtil.getUpdatedParams(paramsWithNewSkip, "$top", value.toString)
          case None => paramsWithNewSkip
        }

        val encodedParams = RequestUtil.encodeParamValues(paramsWithNewTop)

        val encodedUri = RequestUtil.buildUri(uri, encodedParams)

        val nextPageLink = baseUri + encodedUri

        // The link is built for every paged response, and the page size is handed to the
        // representation along with it.
        val nextPageInfo = Some((nextPageLink, pageSize.toLong))

        representation.generateRepresentation(context, UriUtil.concat(baseUri, odataService.getPath + "/"), dataQuery, rowIterator, response.getWriter, count, nextPageInfo)
      })
    }
    else {
      // Without paging, dataQuery.limit reaches the query as given, including -1 when no $top was
      // sent.
      val qb = integration.dataStorage.query(executionContext, dataQuery.xpath)
        .limit(dataQuery.limit)
        .offset(dataQuery.offset)
        .sorts(sortColumns)
        .columns(columns)
        .limitXPath()

      qb.withStream(rowIterator => {
        // Peek into the iterator before it is written
        rowIterator.hasNext

        representation.generateRepresentation(context, UriUtil.concat(baseUri, odataService.getPath + "/"), dataQuery, rowIterator, response.getWriter, count)
      })
    }
  }

  /**
   * Answers a count request as text/plain. Unlike the inline count, this query applies the
   * request's limit and offset.
   */
  private def handleCountQuery(context: IContext, executionContext: ExecutionContext, dataQuery: DataQuery, baseUri: String,
                               response: IMxRuntimeResponse): Unit = {
    response.setContentType(ContentType.`text/plain`)

    val countqb = integration.dataStorage.query(executionContext, dataQuery.getCountXpath)
      .limit(dataQuery.limit)
      .offset(dataQuery.offset)
      .limitXPath()

    // single[Long] reads the one scalar value the count query returns.
    val count = countqb.single[Long]().asInstanceOf[Long]

    if (logger.isTraceEnabled) {
      logger.trace("Returned count query result: '" + count)
    }

    val writer = response.getWriter
    // Write failures are logged and swallowed here, so they never reach handle's catch clauses,
    // and the response keeps the status 200 set earlier; the writer is closed either way.
    try {
      writer.write(count.toString)
      writer.flush()
    }
    catch {
      case e: Exception =>
        logger.error("Exception occurred while serializing OData response.", e)
    }
    finally {
      writer.close()
    }
  }

  /**
   * Public and callable outside handle; it replies with a bad request that names the arithmetic
   * operators that are not allowed.
   */
  def handleLimitedXPathViolationException(le: exception.LimitedXPathViolationException, response: IMxRuntimeResponse): Unit = {
    logger.warn("Request violated XPath limitation: Arithmetic Operators 'add', 'sub', '-', 'mul', 'div' and 'mod' are not allowed", le)
    handleErrorResponse(new BadRequestResponse("Arithmetic operators 'add', 'sub', '-', 'mul', 'div' and 'mod' are not allowed"), response)
  }

  private def handleODataException(odataException: ODataException, response: IMxRuntimeResponse): Unit = {
    // Carries the exception's status code and message into the common error path.
    val errorResponse = new ErrorResponse(odataException.httpStatusCode, odataException.errorMessage)
    handleErrorResponse(errorResponse, response)
  }

  /**
   * Every error answer ends here: UTF-8 XML with the error's status, written by the shared
   * representation.
   */
  def handleErrorResponse(errorResponse: ErrorResponse, response: IMxRuntimeResponse): Unit = {
    response.setCharacterEncoding(StandardCharsets.UTF_8.toString)
    response.setContentType(ContentType.`application/xml`)
    response.setStatus(errorResponse.code)
    // A 401 also gets a Basic authentication challenge so clients can retry with credentials.
    if (errorResponse.code == 401)
      response.addHeader("WWW-Authenticate", "Basic")

    representation.generateErrorRepresentation(errorResponse.code, errorResponse.message, response.getWriter)
  }
}

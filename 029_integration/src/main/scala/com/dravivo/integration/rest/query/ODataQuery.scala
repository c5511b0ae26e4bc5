/*
 * Turns a parsed OData request into the strings and limits a data query needs: an XPath filter,
 * selected columns, sort columns, expansion and top/skip values. With paging on, the resource's
 * page size caps each fetch and drives a next-page link that rewrites the request's $skip and
 * $top.
 */
package com.dravivo.integration.rest.query

import com.dravivo.integration.rest.RequestUtil._

import com.dravivo.datastorage.QueryBuilder
import com.dravivo.datastorage.QueryBuilder.SortDirection
import com.dravivo.integration.model.odata.ODataQueryPath
import com.dravivo.integration.model.rest.ModelPublishedRestResource
import com.dravivo.integration.rest.odata.uriparser.ODataUriUnparser
import com.dravivo.m2ee.api.IMxRuntimeRequest

object ODataQuery {
  /**
   * Each part is produced by the unparser from the same queryOperatorDef; sort keys are turned
   * into strings here.
   */
  def apply(
    resource: ModelPublishedRestResource,
    allResources: Vector[ModelPublishedRestResource],
    unparser: ODataUriUnparser,
    oDataAst: ODataQueryPath,
    publishAssociations: Boolean,
    resourcePathLength: Int,
    isEntry: Boolean
  ): ODataQuery = new ODataQuery(
    resource = resource,
    xpath = unparser.unparseToXpath(oDataAst.queryOperatorDef).toString,
    selection = unparser.selection(oDataAst.queryOperatorDef.select).map(_.toString),
    orderBy = unparser.orderBy(oDataAst.queryOperatorDef).map { case (ast, sortDirection) => (ast.toString, sortDirection) }, //FIXME: rather unnecessary conversion? Can we use AST in query now?
    expand = unparser.expand(oDataAst.queryOperatorDef, allResources),
    limit = unparser.top(oDataAst.queryOperatorDef),
    offset = unparser.skip(oDataAst.queryOperatorDef),
    publishAssociations = publishAssociations,
    resourcePathLength = resourcePathLength,
    isEntry = isEntry,
    isCount = oDataAst.count,
    isInlineCount = unparser.inlineCount(oDataAst.queryOperatorDef)
  )
}

/**
 * A limit of -1 means no top was requested, which queryLimit checks for.
 */
case class ODataQuery(
  resource: ModelPublishedRestResource,
  xpath: String,
  selection: List[String] = List.empty,
  orderBy: List[(String, SortDirection)] = List.empty,
  expand: Expand = Expand.empty,
  limit: Long = -1,
  offset: Long = 0,
  publishAssociations: Boolean = true,
  resourcePathLength: Int = 1,
  isEntry: Boolean = false,
  isCount: Boolean = false,
  isInlineCount: Boolean = false
) {

  private val pageSize = resource.getPageSize

  val resourcePathHasNavigation: Boolean = resourcePathLength > 1

  lazy val sortColumns: List[QueryBuilder.SortColumn] =
    orderBy map { case (name, sortDirection) => (new QueryBuilder.SortColumn(name, sortDirection)) }

  lazy val countXpath: String = s"count($xpath)"

  /**
   * With paging on, pageSize 100 gives 100 for limit 250, 40 for limit 40 and 100 for limit -1.
   */
  lazy val queryLimit: Long = {
    if (!resource.getUsePaging) {
      limit
    } else {
      if (limit != -1) Math.min(limit, pageSize) else pageSize
    }
  }

  /**
   * The part of the requested limit left after this page, e.g. limit 250 and pageSize 100 give
   * Some(150), sent on as $top.
   */
  lazy val limitToPassOn: Option[Long] = if (limit > pageSize) Some(limit - pageSize) else None

  /**
   * Returns Some whenever paging is on, e.g. offset 200 and pageSize 100 give $skip=300 plus the
   * page size; otherwise None.
   */
  def nextPageInfo(request: IMxRuntimeRequest, urlBase: String): Option[(String, Long)] = {
    if (resource.getUsePaging) {
      val nextSkip = offset + pageSize
      val uri = getRequestUri(request)
      val params = getParams(request)
      val paramsWithNewSkip = getUpdatedParams(params, "$skip", nextSkip.toString)
      val paramsWithNewTop  = limitToPassOn match {
        case Some(value)  => getUpdatedParams(paramsWithNewSkip, "$top", value.toString)
        case None         => paramsWithNewSkip
      }
      // Values are encoded only after $skip and $top are replaced.
      val encodedParams = encodeParamValues(paramsWithNewTop)
      val encodedUri    = buildUri(uri, encodedParams)
      val nextPageLink  = urlBase + encodedUri
      Some(nextPageLink, pageSize)
    } else {
      None
    }
  }
}

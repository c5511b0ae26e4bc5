/*
 * Turns one parsed OData request into the inputs for a database query: an XPath filter, sort
 * columns, projection, expansion and a $top/$skip window. The companion apply builds it from the
 * request's parse tree through the unparser. When the entity's model uses paging, the limits below
 * cap each fetch at the model's page size, and nextPageInfo rebuilds the request URL for the next
 * page.
 */
package com.dravivo.integration.data.odata.query

import akka.http.scaladsl.model.Uri
import com.dravivo.datastorage.QueryBuilder
import com.dravivo.datastorage.QueryBuilder.SortDirection
import com.dravivo.integration.data.odata
import com.dravivo.integration.data.odata.RequestUtil
import com.dravivo.integration.data.odata.representation.ContextUrl
import com.dravivo.integration.data.uriparser.ODataUriUnparser
import com.dravivo.integration.model.odata.{DataEntity, ODataQueryPath, PublishedODataService}

case class ODataQuery(
    entity: DataEntity,
    xpath: String,
    contextProjection: Option[ContextUrl.SelectList] = Option.empty,
    selection: List[String] = List.empty,
    orderBy: List[(String, SortDirection)] = List.empty,
    expand: Expand = Expand.empty,
    limit: Long = -1L,
    offset: Long = 0L,
    publishAssociations: Boolean = true,
    resourcePathLength: Int = 1,
    isEntry: Boolean = false,
    isCount: Boolean = false,
    isInlineCount: Boolean = false
) {

  private val pageSize = entity.model.pageSize

  val resourcePathHasNavigation: Boolean = resourcePathLength > 1

  lazy val sortColumns = orderBy.map {
    case (name, sortDirection) => new QueryBuilder.SortColumn(name, sortDirection)
  }

  lazy val countXpath: String = s"count($xpath)"

  /** Max number of objects to retrieve from DB */
  lazy val queryLimit: Long =
    // Without paging the raw limit, even -1, goes through; with paging and pageSize 100, a limit
    // of 250 gives 100 and -1 gives 100.
    if (!entity.model.usePaging) {
      limit
    } else if (limit != -1) {
      Math.min(limit, pageSize)
    } else {
      pageSize
    }

  /**
    * Number of objects to retrieve (one more than the effective page size)
    */
  lazy val limitToRequest: Long =
    // With pageSize 100, a limit of 250 gives 101 and a limit of 50 stays 50.
    if (!entity.model.usePaging) {
      limit
    } else if (limit != -1) {
      Math.min(limit, pageSize + 1)
    } else {
      pageSize + 1
    }

  /**
   * Rows still owed after this page: limit 250 with pageSize 100 gives Some(150); -1 or any limit
   * up to pageSize gives None.
   */
  lazy val limitToPassOn: Option[Long] = Option.when(limit > pageSize)(limit - pageSize)

  def nextPageInfo(uri: Uri, urlBase: String, continuePaging: Boolean): Option[(String, Long)] = {
    Option.when(entity.model.usePaging && continuePaging) {
      // Offset 0 with pageSize 100 gives $skip=100.
      val nextSkip = offset + pageSize
      val params = uri.query().toMultiMap
      val paramsWithNewSkip = params.updated("$skip", List(nextSkip.toString))
      // With None, any $top already in the URL is left unchanged.
      val paramsWithNewTop = limitToPassOn match {
        case Some(value) => paramsWithNewSkip.updated("$top", List(value.toString))
        case None        => paramsWithNewSkip
      }
      // Each value of a repeated parameter becomes its own pair, so no value is dropped.
      val newQuery = Uri.Query(paramsWithNewTop.toSeq.flatMap { case (k, v) => v.map(k -> _) }: _*)

      val baseUri = Uri(urlBase)
      // The request path, with its leading slash and OData segment removed, is appended to the
      // base URL's path.
      val nextPageUri = baseUri
        .withPath(baseUri.path ++ RequestUtil.removeHeadingSlashAndODataSegment(uri))
        .withQuery(newQuery)
      (nextPageUri.toString, pageSize)
    }
  }

}

object ODataQuery {

  def apply(
      service: PublishedODataService,
      entity: DataEntity,
      unparser: ODataUriUnparser,
      oDataAst: ODataQueryPath,
      publishAssociations: Boolean,
      resourcePathLength: Int,
      isEntry: Boolean
  ): ODataQuery =
    odata.query.ODataQuery(
      entity = entity,
      xpath = unparser.unparseToXpath(oDataAst.queryOperatorDef).toString,
      contextProjection = ContextUrl.projection(oDataAst.queryOperatorDef.select),
      selection = unparser.selection(oDataAst.queryOperatorDef.select, oDataAst.queryOperatorDef.expand),
      orderBy = unparser.orderBy(oDataAst.queryOperatorDef).map {
        // Each sort expression is kept as its rendered text, which sortColumns later passes on as
        // the column name.
        case (ast, sortDirection) => (ast.toString, sortDirection)
      },
      expand = unparser.expand(oDataAst.queryOperatorDef.expand, service.entities),
      limit = unparser.top(oDataAst.queryOperatorDef),
      offset = unparser.skip(oDataAst.queryOperatorDef),
      publishAssociations = publishAssociations,
      resourcePathLength = resourcePathLength,
      isEntry = isEntry,
      isCount = oDataAst.count,
      isInlineCount = unparser.inlineCount(oDataAst.queryOperatorDef)
    )
}

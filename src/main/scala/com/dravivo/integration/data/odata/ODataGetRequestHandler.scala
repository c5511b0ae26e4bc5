/*
 * Answers a query on one external entity by sending a GET to its consumed OData service and
 * turning the returned feed into a DataTable. handle finds the entity type and its service, then
 * rewrites the query through a chain of transforms. OqlToODataAst turns the rewritten query into
 * an OData query and a choice of whether to count. The feed comes back through the repository and
 * gets local names and ids. The result is either a single count cell or one row per feed entry.
 */
package com.dravivo.integration.data.odata

import com.dravivo.basis.action.user.toContext
import com.dravivo.basis.connectionbus.data.{DataQueryResult, DataTable}
import com.dravivo.basis.connectionbus.handler.DataSourceQueryHandler
import com.dravivo.datastorage.ExecutionContext
import com.dravivo.datastorage.query.QueryDef
import com.dravivo.datastorage.query.resolved.ResolvedAttribute
import com.dravivo.integration.data.internal.InternalIntegrationData
import com.dravivo.integration.data.odata.querySchema.{SchemaEntity, SchemaValueAttribute}
import com.dravivo.integration.data.odata.reader.{EntryKeyProperty, EntryValueProperty, FeedCount, FeedEntry, FeedTag}
import com.dravivo.integration.data.odata.transformer.{AnonymousParameterToLiteral, LocalToRemoteIdentifierImpl, LocalToRemoteOql, RemoteToLocalFeed, ValueExprToLiteral}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException

import scala.concurrent.duration.Deadline

/**
 * Answers a query on an external entity with a GET on its consumed OData service: the query's
 * parameters become literals, local ids remote keys and local names remote ones; the query becomes
 * the OData query options; the feed's entries get local names and ids and become the result's rows.
 */
class ODataGetRequestHandler(integrationData: InternalIntegrationData) extends DataSourceQueryHandler {

  /**
   * The repository is built on first use and then reused for every query this handler answers.
   */
  private lazy val repository: ODataServiceRepository =
    new ODataServiceRepositoryImpl(new HttpServiceProvidesFeed(integrationData), new CallWithRetryImpl())

  override def name(): String = LogNodes.ODataConsume

  override def handle(deadline: Option[Deadline], executionContext: ExecutionContext, queryDef: QueryDef): DataQueryResult = {
    val model = integrationData.model
    // A query that is not on exactly one entity type fails here, before any request is made.
    val entityType = FindEntityType(queryDef)
      .getOrElse(throw new DravivoRuntimeException("Only queries from a single external entity are supported"))
    val entities = model.oDataEntitiesByEntityTypeName
    val service = model.oDataServicesByEntityTypeName.getOrElse(entityType.name,
      throw new DravivoRuntimeException(s"'${entityType.name}' is not an external entity"))
    // The order of these transforms matters: parameters and value expressions first become
    // literals, then local ids become remote keys, and then local names become remote ones.
    val transform = AnonymousParameterToLiteral()
      .andThen(ValueExprToLiteral())
      .andThen(LocalToRemoteIdentifierImpl(integrationData.remoteKeyMapping, entities))
      .andThen(LocalToRemoteOql(entities))
    val remoteQuery = transform(queryDef)
    val schemaEntity = SchemaEntity(integrationData, Some(remoteQuery), integrationData.core.getMetaObject(entityType.name))
    // The count decision and the query to send come back together, so a count query is answered by
    // the same request as a row query.
    val (countQuery, oDataQuery) = new OqlToODataAst(entities)(remoteQuery, schemaEntity, entityType)
    // .get rethrows the exception held by a failed retrieval.
    val feed = repository.retrieveFeed(toContext(executionContext.context), service, oDataQuery).get
    val localFeed = RemoteToLocalFeed(integrationData, integrationData.remoteKeyMapping, entities(entityType.name))(feed)
    // totalCount is set only when the feed carries a FeedCount tag, that is, when the service
    // reported its own count.
    val totalCount = feed.collectFirst { case FeedCount(count) => count }
    countQuery match {
      case DoCount(alias) =>
        // When the service sends no count, the count falls back to the number of FeedEntry tags in
        // the local feed.
        val count = totalCount.getOrElse(localFeed.count(_.isInstanceOf[FeedEntry]).toLong)
        new DataQueryResult(new DataTable(Seq(alias), Seq(Map(alias -> count))), Some(count))
      case DoNotCount =>
        // Column names come from the projected resolved attributes only, so any other kind of
        // projection gives no column.
        val columns = queryDef.query.projections.collect { case a: ResolvedAttribute => a.member.name }
        new DataQueryResult(new DataTable(columns, localFeed.collect { case e: FeedEntry => row(e, schemaEntity) }), totalCount)
    }
  }

  /** The values of an entry by local member name, each of its member's type. */
  private def row(entry: FeedEntry, schemaEntity: SchemaEntity): Map[String, Any] =
    // Key values become boxed Longs. Values of a SchemaValueAttribute are parsed from their string
    // by its data type, and any other values stay strings. Missing values and unknown property
    // kinds become null, and if two properties share a name, the later one wins in toMap.
    entry.properties.map {
      case EntryKeyProperty(name, value) => name -> value.map(Long.box).orNull
      case EntryValueProperty(name, value) => name -> value.map { v =>
        schemaEntity.attribute(name).collect { case a: SchemaValueAttribute => a.dataType.parseValueFromString(v) }.getOrElse(v)
      }.orNull
      case other => other.name -> null
    }.toMap
}

/*
 * Checks how a local query is rewritten into an OData request. Parameters become literals, local
 * ids become remote keys and local names become remote names, and the result is turned into a URL.
 * The first test runs the full chain on the example app; the second checks only the id step for a
 * key of two parts.
 */
package com.dravivo.integration.data.odata

import java.io.File
import java.net.URLDecoder
import java.util.UUID

import com.dravivo.basis.connectionbus.handler.{IntegerKeyPart, LongKeyPart, StringKeyPart}
import com.dravivo.basis.launcher.Host
import com.dravivo.basis.objectmanagement.DravivoIdentifier
import com.dravivo.basis.util.DataType
import com.dravivo.connectionbus.InMemoryRemoteKeyMapping
import com.dravivo.datastorage.ExternalQueries
import com.dravivo.datastorage.model.MemberDataType
import com.dravivo.datastorage.model.Model.{EntityType, IdAttributeType}
import com.dravivo.datastorage.query.QueryDef
import com.dravivo.datastorage.query.expressions._
import com.dravivo.datastorage.query.plans.{From, Select, Where}
import com.dravivo.datastorage.query.resolved.{ResolvedAttribute, ResolvedTable}
import com.dravivo.integration.data.internal.InternalIntegrationDataImpl
import com.dravivo.integration.data.odata.querySchema.SchemaEntity
import com.dravivo.integration.data.odata.transformer._
import com.dravivo.integration.model.rest.ModelODataVersion
import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class QueryTransformTest {

  @Test
  def aQueryBecomesTheODataUrlWithLiteralsRemoteKeysAndRemoteNames(): Unit = {
    // Loads the example app to get its model, key mapping and core.
    val host = new Host(Host.settings(new File("example/settings.properties")), new File("example/app.json"))
    val data = host.components.collectFirst { case d: InternalIntegrationDataImpl => d }.get
    val guid = UUID.nameUUIDFromBytes("Shop.RemoteOrder".getBytes("UTF-8"))
    // Finds the local id that stands for remote key 7, so the query below can refer to it.
    val local = data.remoteKeyMapping.getDravivoIdFromPKs(guid, Seq(Seq(IntegerKeyPart(7)))).head.toLong
    val query = ExternalQueries.queryDef(data.core, s"//Shop.RemoteOrder[starts-with(Customer,'A') or (ID = $local and Total >= 1.5)]",
      5, 0, Seq("ID" -> "desc"))
    val entities = data.model.oDataEntitiesByEntityTypeName
    // Each step feeds the next: parameters and value expressions become literals, local ids become
    // remote keys, and then local names become remote ones.
    val remote = AnonymousParameterToLiteral().andThen(ValueExprToLiteral())
      .andThen(LocalToRemoteIdentifierImpl(data.remoteKeyMapping, entities)).andThen(LocalToRemoteOql(entities))(query)
    val schema = SchemaEntity(data, Some(remote), data.core.getMetaObject("Shop.RemoteOrder"))
    val (_, oDataQuery) = new OqlToODataAst(entities)(remote, schema, EntityType("Shop.RemoteOrder", guid))
    // The URL is written for OData 3, whose decimal literals carry the M suffix, as 1.5M below
    // shows.
    val service = data.model.oDataServicesByName("Shop.OrdersODataClient").copy(oDataVersion = ModelODataVersion.ODATA3)
    // ID = local becomes Number eq 7, starts-with becomes startswith, and the sort on ID becomes
    // Number desc. Amount 5 becomes $top=5, and offset 0 adds no $skip. Decoding the URL keeps the
    // comparison readable.
    assertEquals("http://127.0.0.1:8080/odata/orders/v1/Orders?$filter=(startswith(Customer,'A')) or ((Number eq 7) and (Total ge 1.5M))" +
      "&$select=Number,Customer,Total&$orderby=Number desc&$top=5",
      URLDecoder.decode(service.endpointLocation(oDataQuery).toString, "UTF-8"))
  }

  @Test
  def localIdsInAQueryBecomeTheirCompositeRemoteKeys(): Unit = {
    val entityType = EntityType("M.Car", UUID.randomUUID())
    val key = ODataKey(IndexedSeq(ODataKeyPart("Plate", DataType(DataTypeEnum.String), MemberDataType.String(None), "Edm.String"),
      ODataKeyPart("Year", DataType(DataTypeEnum.Long), MemberDataType.Long(), "Edm.Int64")))
    val keys = new InMemoryRemoteKeyMapping(() => 0L)
    // Local ids 1 and 2 map to the two key pairs shown.
    keys.saveRemotePKs(entityType.id(), new DravivoIdentifier(1, null) -> Seq(StringKeyPart("AB"), LongKeyPart(2020)),
      new DravivoIdentifier(2, null) -> Seq(StringKeyPart("CD"), LongKeyPart(2021)))
    val id = ResolvedAttribute(IdAttributeType(entityType), ResolvedTable(entityType))
    val query = QueryDef(Select(List(id), fromClause = Some(From(List(ResolvedTable(entityType)))),
      whereClause = Some(Where(In(id, List(Literal(1L), Literal(2L)))))))
    val transformed = LocalToRemoteIdentifierImpl(keys, Map("M.Car" -> ODataEntity("M.Car", "Car", "Cars", entityType.id(), key)))(query)
    val comparisons = transformed.query.whereClause.get.condition match {
      // Each local id becomes an And of one equality per key part, and the ids are joined by Or.
      case Or(ands) => ands.map { case And(parts) => parts.map { case EqualTo(a: ResolvedAttribute, Literal(v)) => a.member.name -> v } }
    }
    // Parts come in the key's declared order, Plate before Year.
    assertEquals(List(List("Plate" -> "AB", "Year" -> 2020L), List("Plate" -> "CD", "Year" -> 2021L)), comparisons)
  }
}

/*
 * Builds the example host without serving it and takes its integration service. Each of the
 * model's OData services is wrapped with a lookup of meta objects by entity name, and the packrat
 * URI parser is tested directly on them. Resource paths are resolved to a service, its path steps,
 * keys and a count flag. Query options are parsed by the rules of that service's OData version,
 * and the results are compared with expected expression trees.
 */
package com.dravivo.integration.odata.publish

import java.io.File

import com.dravivo.basis.launcher.Host
import com.dravivo.datastorage.oqltree.types.DataTypes
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.odata.BinaryOperations.{And, Equal, Or}
import com.dravivo.integration.model.odata._
import com.dravivo.integration.odata.publish.ODataPathParser.{ODataEntities, ODataMetadataPath}
import com.dravivo.integration.odata.publish.uriparser.ODataUriPackratParser
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ODataUriPackratParserTest {
  private val integration = new Host(Host.settings(new File("example/settings.properties")), new File("example/app.json"))
    .activator.service(classOf[InternalIntegration]).get
  private val services = integration.model.oDataServicesByPath.values.toList
    .map(PublishedODataService(_, (e: String) => integration.core.getMetaObject(e)))
  private val parser = new ODataUriPackratParser(services)
  /**
   * Finds the service by its model path; .get throws if none matches, which fails the test.
   */
  private def service(path: String) = services.find(_.model.path == path).get

  @Test
  def pathsNameTheServiceItsSetsKeysAndCount(): Unit = {
    assertTrue(parser.parseODataResource("orders/v1/$metadata").get.isInstanceOf[ODataMetadataPath])
    // The key 1001 parses as a Long number, the navigation step to Lines has no key (EmptyExp),
    // and the trailing $count sets the third field.
    val ODataEntities(_, steps, count) = parser.parseODataResource("orders/v1/Orders(1001)/Lines/$count").get
    assertEquals(List(ResourcePathStep("Orders", Number("1001", DataTypes.Long)), ResourcePathStep("Lines", EmptyExp)), steps.toList)
    assertTrue(count)
    // Inside a string literal a doubled quote stands for one quote, so 'O''Neil' gives O'Neil.
    val ODataEntities(_, compound, _) = parser.parseODataResource("orders/v1/OrderLines(Product='O''Neil',Quantity=2)").get
    assertEquals(KeyValueList(cats.data.NonEmptyList.of(KeyValuePair("Product", StringLiteral("O'Neil")),
      KeyValuePair("Quantity", Number("2", DataTypes.Long)))), compound.head.collectionNavigation)
    // No service is published at orders/v9, so parsing fails rather than throwing.
    assertTrue(parser.parseODataResource("orders/v9/Orders").isFailure)
  }

  @Test
  def queryOptionsFollowTheServicesVersion(): Unit = {
    // and binds tighter than or, so the filter groups as (A eq 1 and B eq 2) or C eq 3.
    val v4 = parser.parseODataQuery(service("orders/v1"), Map("$filter" -> "A eq 1 and B eq 2 or C eq 3", "$top" -> "5")).get
    val a = BinaryExp(Equal, Property("A"), Number("1", DataTypes.Long))
    val b = BinaryExp(Equal, Property("B"), Number("2", DataTypes.Long))
    val c = BinaryExp(Equal, Property("C"), Number("3", DataTypes.Long))
    assertEquals(Some(Filter(BinaryExp(Or, BinaryExp(And, a, b), c))), v4.filter)
    assertEquals(Some(Top(5)), v4.top)
    // Version 3 accepts the L suffix of a long literal, and $inlinecount=allpages parses as
    // InlineCount(true).
    val v3 = parser.parseODataQuery(service("orders/v3"), Map("$filter" -> "Total eq 5L", "$inlinecount" -> "allpages")).get
    assertEquals(Some(Filter(BinaryExp(Equal, Property("Total"), Number("5", DataTypes.Long)))), v3.filter)
    assertEquals(Some(InlineCount(true)), v3.inlineCount)
    // $count is refused under version 3, and a comparison missing its right operand fails under
    // version 4.
    assertTrue(parser.parseODataQuery(service("orders/v3"), Map("$count" -> "true")).isFailure)
    assertTrue(parser.parseODataQuery(service("orders/v1"), Map("$filter" -> "Customer eq")).isFailure)
  }
}

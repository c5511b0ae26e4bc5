/*
 * Imports orders with their lines from XML and JSON through the example app's mappings, then reads
 * the store to see what was created, found or committed. Input arrives either as file documents
 * passed to microflows or as streams sent through the integration service. xml and json build
 * inputs with a given number and customer, file wraps text in a stored file document, and orders
 * and lines query the store. The tests cover finding an order by its number, batch commits,
 * namespace scope, the root-object limit, and refusal of broken input with nothing stored.
 */
package com.dravivo.integration.importer

import java.io.{ByteArrayInputStream, File}
import java.nio.charset.StandardCharsets.UTF_8

import com.dravivo.basis.launcher.Host
import com.dravivo.basis.objectmanagement.DravivoObject
import com.dravivo.basis.value.{DravivoValue, IntegerValue, ListValue, ObjectValue}
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class ImportTest {
  private val host = new Host(Host.settings(new File("example/settings.properties")), new File("example/app.json"))
  private val integration = host.activator.service(classOf[InternalIntegration]).get
  private val context: IContext = host.component.core.createSystemContext()

  private def stream(s: String) = new ByteArrayInputStream(s.getBytes(UTF_8))

  /**
   * Each product gives one line with Quantity 2, and the Total is always 12.50.
   */
  private def xml(number: Int, customer: String, lines: String*) =
    s"""<o:Order xmlns:o="http://example.com/shop/orders"><o:Number>$number</o:Number><o:Customer>$customer</o:Customer>
       |<o:Total>12.50</o:Total>${lines.map(p => s"<o:Line><o:Product>$p</o:Product><o:Quantity>2</o:Quantity></o:Line>").mkString}</o:Order>""".stripMargin

  private def json(number: Int, customer: String) =
    // Lines comes before Number, so the lines are read before the number that identifies the
    // order.
    s"""{"Lines": [{"Product": "Pen", "Quantity": 3}], "Customer": "$customer", "Number": $number, "Total": 4.5}"""

  private def orders = host.component.core.store.all("Shop.Order")
  private def lines(order: IDravivoObject) = host.component.core.store.byPath(order, "Shop.OrderLine_Order")

  private def file(content: String) = {
    val document = host.component.core.instantiate(context, "System.FileDocument")
    // Stores the text as the document's content and passes the document as an object value.
    host.component.core.storeFileDocumentContent(context, document, stream(content))
    ObjectValue(document)
  }

  private def run(microflow: String, arguments: (String, DravivoValue)*) =
    // The outer get unwraps the Try and the inner one unwraps the Option of the microflow's
    // result.
    integration.executeMicroflow(context, microflow, arguments.toMap.map { case (k, v) => k -> Some(v) }).get.get

  @Test
  def theImportActionImportsXmlAndJsonFileDocuments(): Unit = {
    val order = DravivoValue.toObject(run("Shop.ImportOrderFromXmlFile", "Document" -> file(xml(5, "Eve", "Pen")))).get
    assertEquals(List("Pen"), lines(order).map(_.getValue(context, "Product")))
    // A Limit of 0 imports both array entries, as the two results show.
    val imported = run("Shop.ImportOrdersFromJsonFile", "Document" -> file(s"[${json(6, "Fay")}, ${json(5, "Eve B.")}]"), "Limit" -> IntegerValue(0))
      .asInstanceOf[ListValue].value.asScala
    assertEquals(List("Fay", "Eve B."), imported.map(_.getValue(context, "Customer")))
    // The second entry has number 5, so it is the order the XML import created, found again and
    // updated rather than made anew.
    assertSame(order, imported(1))
  }

  @Test
  def importXmlAndJsonStreamsOfThePublicApi(): Unit = {
    // The XML mapping returns a single object here, while the JSON call below returns a list.
    val order = integration.importXmlStream(context, stream(xml(7, "Ann", "Pen", "Ink")), "Shop.ImportOrder", null, true, -1, false, false)
      .asInstanceOf[IDravivoObject]
    assertEquals("Ann", order.getValue(context, "Customer"))
    // The decimal keeps its scale, so the value is 12.50 and not 12.5.
    assertEquals(new java.math.BigDecimal("12.50"), order.getValue(context, "Total"))
    // Sorted, because line order is not what this checks.
    assertEquals(List("Ink", "Pen"), lines(order).map(_.getValue(context, "Product").toString).sorted)
    val list = integration.importJsonStream(context, stream(json(8, "Bob")), "Shop.ImportOrderJson", null, true, -1, true, false)
      .asInstanceOf[java.util.List[IDravivoObject]].asScala
    assertEquals(List(8), list.map(_.getValue(context, "Number")))
    assertEquals(List(3), lines(list.head).map(_.getValue(context, "Quantity")))
    // Each stream import created one order.
    assertEquals(2, orders.size)
  }

  @Test
  def anOrderWithAKnownNumberIsFoundNotCreated(): Unit = {
    integration.importXmlStream(context, stream(xml(7, "Ann")), "Shop.ImportOrder", null, false)
    integration.importJsonStream(context, stream(json(7, "Ann B.")), "Shop.ImportOrderJson", null, false)
    // The second import found the order by number 7 and changed its customer, so there is still
    // only one order.
    assertEquals(List("Ann B."), orders.map(_.getValue(context, "Customer")))
    // An unmapped null ahead of the lines does not put them ahead of the number.
    integration.importJsonStream(context, stream(json(7, "Ann C.").replace("{", "{\"Note\": null, ")), "Shop.ImportOrderJson", null, false)
    assertEquals(List("Ann C."), orders.map(_.getValue(context, "Customer")))
  }

  @Test
  def anOrderStillOpenWhenABatchIsCommittedIsCommittedWithItsValues(): Unit = {
    // 101 lines keep the order open while a batch is committed.
    val order = integration.importXmlStream(context, stream(xml(9, "Ann", (1 to 101).map("P" + _): _*)), "Shop.ImportOrder", null, true, -1, false, false)
      .asInstanceOf[DravivoObject]
    // The original value is the committed one, so this shows the order was committed with its
    // customer set.
    assertEquals("Ann", order.originalValue("Customer"))
    assertEquals(101, lines(order).size)
  }

  @Test
  def aPrefixDeclaredInsideAnElementEndsWithIt(): Unit = {
    // The Note element rebinds prefix o to another namespace only within itself, so Customer after
    // it must still resolve to the order namespace.
    val redeclared = xml(5, "Ann").replace("<o:Customer>", """<x:Note xmlns:x="urn:x" xmlns:o="urn:other"/><o:Customer>""")
    integration.importXmlStream(context, stream(redeclared), "Shop.ImportOrder", null, false)
    assertEquals(List("Ann"), orders.map(_.getValue(context, "Customer")))
  }

  @Test
  def theLimitStopsTheImportAfterThatManyRootObjects(): Unit = {
    // A limit of 2 stops the import after the second of three root objects.
    val result = integration.importJsonStream(context, stream(Seq(1, 2, 3).map(json(_, "C")).mkString("[", ",", "]")),
      "Shop.ImportOrderJson", null, true, 2, true, false).asInstanceOf[java.util.List[IDravivoObject]]
    assertEquals(List(1, 2), result.asScala.map(_.getValue(context, "Number")))
    // The third order is never created.
    assertEquals(2, orders.size)
  }

  @Test
  def unparsableOrInvalidXmlIsRefusedAndNothingIsImported(): Unit = {
    // A document cut off mid-element fails to parse.
    assertThrows(classOf[ImportParseException], () =>
      integration.importXmlStream(context, stream("<o:Order xmlns:o=\"http://example.com/shop/orders\"><o:Number>1"), "Shop.ImportOrder", null, false))
    // Renaming Total to Sum breaks the schema, and the cause names the unexpected element.
    val e = assertThrows(classOf[ImportValidationException], () =>
      integration.importXmlStream(context, stream(xml(5, "Ann").replace("o:Total", "o:Sum")), "Shop.ImportOrder", null, true))
    assertTrue(e.getCause.getMessage.contains("Sum"), e.getCause.getMessage)
    // Neither failure leaves an order behind.
    assertEquals(0, orders.size)
  }

  @Test
  def aKeyNotFoundUnderFindElseErrorFails(): Unit = {
    // ERROR as the handling backup makes a key that matches no order fail instead of creating one.
    val parameter = ImportParameter(integration.model.importMappings("Shop.ImportOrderJson"), None,
      Some(com.dravivo.integration.model.mappings.ModelObjectHandlingBackupEnum.ERROR), false, -1, com.dravivo.model.microflows.ModelCommitEnum.YES)
    // doImportStream returns a Try, so the failure is read from it rather than thrown.
    val result = integration.doImportStream(context, stream(json(9, "Dan")), parameter, com.dravivo.integration.model.microflows.ModelContentType.JSON)
    val e = result.failed.get.asInstanceOf[KeyNotFoundException]
    assertEquals("Could not find object of type 'Shop.Order'", e.getMessage)
    // Nothing is stored when the key is not found.
    assertEquals(0, orders.size)
  }
}

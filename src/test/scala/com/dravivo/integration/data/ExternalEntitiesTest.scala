/*
 * Checks the example app's entities that live in a remote OData service. An ODataTestServer
 * holding a given number of orders is started, and its URL is set as the Shop.OrdersODataLocation
 * constant of an unserved host. Each test starts one server and one host. The tests read the
 * server's logged requests to see which query, path, method or body a retrieve, send, delete or
 * binary read produced. The server is stopped after each test.
 */
package com.dravivo.integration.data

import java.io.File

import com.dravivo.basis.launcher.Host
import com.dravivo.basis.value.ObjectValue
import com.dravivo.core.objectmanagement.member.DravivoBinary
import com.dravivo.systemwideinterfaces.core.{IDravivoObject, IDravivoObjectMember, UserException}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}

import scala.jdk.CollectionConverters._

class ExternalEntitiesTest {
  /**
   * Set by start, and stop expects every test to have called start.
   */
  private var server: ODataTestServer = _

  private def start(orders: Int): Host = {
    server = new ODataTestServer(orders)
    val settings = Host.settings(new File("example/settings.properties")) + ("constants.Shop.OrdersODataLocation" -> server.url)
    new Host(settings, new File("example/app.json"))
  }

  @AfterEach
  def stop(): Unit = server.stop()

  /**
   * sort maps a member name to its direction, as in the call below with Total to desc.
   */
  private def retrieve(host: Host, xpath: String, amount: Int = 0, offset: Int = 0, sort: Map[String, String] = Map.empty) =
    host.component.core.retrieveXPathQuery(host.component.core.createSystemContext(), xpath, amount, offset, sort.asJava).asScala.toSeq

  private def totals(objects: Seq[IDravivoObject]) = objects.map(_.getValue(null, "Total").toString)

  @Test
  def retrieveWithFilterSortAndPageReturnsTheRemoteObjects(): Unit = {
    val host = start(9)
    val page = retrieve(host, "//Shop.RemoteOrder[Total > 20 and Customer = 'Ann']", amount = 2, offset = 1, sort = Map("Total" -> "desc"))
    // The server holds 9 orders. Of Ann's orders with a Total above 20, sorted by Total
    // descending, skipping 1 and taking 2 gives 60.5 and 40.5.
    assertEquals(Seq("60.5", "40.5"), totals(page))
    val query = server.requests.last.query
    // The XPath conditions become an OData $filter with each comparison in parentheses. amount,
    // offset and sort become $top, $skip and $orderby.
    assertEquals("(Total gt 20) and (Customer eq 'Ann')", query("$filter"))
    assertEquals(("Total desc", "2", "1"), (query("$orderby"), query("$top"), query("$skip")))
    // the local id of an object maps to its remote key
    val again = retrieve(host, s"//Shop.RemoteOrder[ID = ${page.head.getId.toLong}]")
    // 106 is the remote Number of the first order on the page, so an ID constraint is sent as a
    // filter on that key.
    assertEquals("Number eq 106", server.requests.last.query("$filter"))
    assertEquals(Seq(page.head.getId), again.map(_.getId))
  }

  @Test
  def aFailedRemoteCallFailsTheRetrieveWithTheMessageOfTheErrorMicroflow(): Unit = {
    val host = start(3)
    server.failWith = Some(500 -> "down")
    // the service's error handling microflow gives the message
    val e = assertThrows(classOf[UserException], () => retrieve(host, "//Shop.RemoteOrder"))
    // The message carries the status 500, not the server's text "down".
    assertEquals("The order service failed: 500", e.getMessage)
  }

  @Test
  def aBinaryMemberReadsItsContentFromTheService(): Unit = {
    val host = start(3)
    val order = retrieve(host, "//Shop.RemoteOrder[Number = 102]").head
    val context = host.component.core.createSystemContext()
    val receipt = order.getMember(context, "Receipt").asInstanceOf[IDravivoObjectMember[java.io.InputStream] with DravivoBinary]
    assertEquals("receipt", new String(receipt.getValue(context).readAllBytes(), "UTF-8"))
    // Reading the content requests the entity's $value path. Asking for the length and the content
    // type afterwards leads to a HEAD request, which is then the last one logged.
    assertEquals("Orders(102)/$value", server.requests.last.path)
    assertEquals(7L, receipt.getLength(context))
    assertEquals("text/plain", receipt.getContentType(context))
    assertEquals("HEAD", server.requests.last.method)
  }

  @Test
  def sendCreatesAndChangesTheRemoteObjectAndDeleteDeletesIt(): Unit = {
    val host = start(3)
    val core = host.component.core
    val context = core.createSystemContext()
    val engine = host.component.microflowEngine()
    val order = core.instantiate(context, "Shop.RemoteOrder")
    order.setValue(context, "Number", Integer.valueOf(7))
    order.setValue(context, "Customer", "Cy")
    engine.execute(context, "Shop.SendRemoteOrder", Map("Order" -> ObjectValue(order)))
    assertEquals(("POST", "Orders"), (server.requests.last.method, server.requests.last.path))
    // A new object is created with a POST to the entity set, which sends its members by name.
    assertEquals("""{"Customer":"Cy","Number":7}""", server.requests.last.body)
    assertEquals("en-US, en;q=0.5, *;q=0.1", server.requests.last.language)
    // isNew is false once the POST succeeds, so the next send is treated as a change.
    assertFalse(order.isNew)

    order.setValue(context, "Customer", "Dee")
    engine.execute(context, "Shop.SendRemoteOrder", Map("Order" -> ObjectValue(order)))
    // The created order's key is 7, taken from Number. A change is sent as a PATCH to Orders(7)
    // carrying only the changed member.
    assertEquals(("PATCH", "Orders(7)", """{"Customer":"Dee"}"""), (server.requests.last.method, server.requests.last.path, server.requests.last.body))
    val calls = server.requests.size
    engine.execute(context, "Shop.SendRemoteOrder", Map("Order" -> ObjectValue(order)))
    // When nothing has changed, a further send makes no request.
    assertEquals(calls, server.requests.size)

    engine.execute(context, "Shop.DeleteRemoteOrder", Map("Order" -> ObjectValue(order)))
    assertEquals(("DELETE", "Orders(7)"), (server.requests.last.method, server.requests.last.path))
    // After the DELETE, the server no longer holds key 7, the mapping from the local id to the
    // remote key is removed, and the local store has no object for that id.
    assertFalse(server.data.contains(7L))
    val keys = host.runtime.connectionBus.getRemoteKeyMapping
    assertTrue(keys.getPKFromDravivoIds(order.getMetaObject.getModelGUID, order.getId).isEmpty)
    assertTrue(core.store.get(order.getId.toLong).isEmpty)
  }
}

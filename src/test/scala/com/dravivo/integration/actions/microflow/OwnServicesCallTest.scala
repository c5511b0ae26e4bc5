/*
 * Runs the example app's Shop microflows against the host's own published SOAP service and REST
 * API, so each call goes out over HTTP and comes back into the same served host. The two locations
 * are pointed at root through extraSettings, which ServedHost reads after root has the free port.
 * Results are checked as returned values and as objects the service stored.
 */
package com.dravivo.integration.actions.microflow

import java.io.File
import java.net.InetSocketAddress
import java.net.http.HttpRequest

import com.dravivo.basis.launcher.Host
import com.dravivo.basis.value.{DecimalValue, DravivoValue, IntegerValue, LongValue, StringValue}
import com.dravivo.integration.ServedHost
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.modules.microflowengine.MicroflowException
import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

/** The example's web service and REST calls answered by the host's own published OrderService and OrdersApi. */
class OwnServicesCallTest extends ServedHost {
  override def extraSettings: Map[String, String] = Map(
    "constants.Shop.OrderServiceLocation" -> s"${root}ws/OrderService",
    "constants.Shop.OrdersApiLocation" -> s"${root}rest/orders/v1")

  private def run(microflow: String, arguments: (String, DravivoValue)*) = {
    val i = host.activator.service(classOf[InternalIntegration]).get
    // Each argument is wrapped in Some, because executeMicroflow takes a map of optional values.
    // The result is a Try holding an optional value.
    i.executeMicroflow(i.core.createSystemContext(), "Shop." + microflow, arguments.map { case (n, v) => n -> Some(v) }.toMap)
  }

  private def text(microflow: String, arguments: (String, DravivoValue)*): String =
    // orNull gives null when the microflow returns nothing or a value that is not a string, so the
    // assertions that compare text then fail on null.
    run(microflow, arguments: _*).get.collect { case StringValue(s) => s }.orNull

  @Test
  def theWebServiceCallsGetTheTotalsOfTheOrdersTheyCreateThroughTheOwnService(): Unit = {
    val microflows = Seq("GetOrderTotal", "GetOrderTotalAdvanced", "GetOrderTotalFromTemplate", "GetOrderTotalMapped", "GetOrderTotalMappedAdvanced")
    // Each microflow gets its own number, 100 to 104, so the query below can show that all five
    // created an order.
    microflows.zipWithIndex.foreach { case (microflow, k) =>
      assertEquals(Some(DecimalValue(new java.math.BigDecimal("9.95"))), run(microflow, "Number" -> IntegerValue(100 + k), "Customer" -> StringValue("Ann")).get, microflow)
    }
    val core = host.component.core
    val created = core.retrieveXPathQueryEscaped(core.createSystemContext(), "//Shop.Order[Total='9.95' and Customer='Ann']").asScala
    // Sorting makes the check independent of the order in which the retrieve returns the objects.
    assertEquals(Seq(100, 101, 102, 103, 104), created.map(_.getValue(null, "Number").asInstanceOf[Int]).sorted)
  }

  @Test
  def theRestCallsGetTheirAnswersFromTheOwnOrdersApi(): Unit = {
    assertEquals("Order 7 of Jane, copies: 2", text("GetOrderJson", "Number" -> IntegerValue(7), "Customer" -> StringValue("Jane")))
    assertEquals("Order 8 of Ann, copies: 1", text("GetOrderText", "Number" -> IntegerValue(8)))
    // The exported body's length depends on its JSON layout, so only the shape of the message is
    // checked.
    assertTrue(text("CreateOrderJson", "Number" -> IntegerValue(9), "Customer" -> StringValue("Jane")).matches("Order for Jane: \\d+ bytes"))
    assertEquals("Order for Bob: 33 bytes", text("PostOrderText", "Number" -> IntegerValue(10), "Customer" -> StringValue("Bob")))
    assertEquals("""{"Number":41,"Customer":"Ann","Total":12.5}""", text("PostOrderMapped", "Number" -> IntegerValue(41), "Customer" -> StringValue("Ann")))
    val imported = run("GetOrderImported", "Number" -> IntegerValue(42)).get.flatMap(DravivoValue.toObject).get
    assertEquals((42, "Ann"), (imported.getValue(null, "Number"), imported.getValue(null, "Customer")))
    assertEquals(Some(LongValue(200)), run("GetOrderStatus", "Number" -> IntegerValue(11)).get)
  }

  @Test
  def aCallThroughAProxyIsAnsweredByTheOwnOrdersApi(): Unit = {
    val proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    var seen = ""
    // The local proxy records the URI it is asked for, fetches that URI from the served host with
    // send, and relays the body with status 200.
    proxy.createContext("/", exchange => {
      seen = exchange.getRequestURI.toString
      val answer = send(HttpRequest.newBuilder(exchange.getRequestURI)).body.getBytes("UTF-8")
      exchange.sendResponseHeaders(200, answer.length)
      exchange.getResponseBody.write(answer)
      exchange.close()
    })
    proxy.start()
    try {
      assertEquals("Order 7 of Ann, copies: ", text("GetOrderTextThroughProxy", "Number" -> IntegerValue(7), "ProxyPort" -> LongValue(proxy.getAddress.getPort)))
      // A client going through a proxy asks for the absolute URL, so the recorded URI holds the
      // scheme, host, path and query.
      assertEquals(s"${root}rest/orders/v1/orders/7?customer=Ann", seen)
    } finally proxy.stop(0)
  }

  @Test
  def aCallThatTheOwnServiceRefusesFailsWithItsStatus(): Unit = {
    // This second host is built but not served, and its REST location is the v9 path of the
    // running host. The running host answers that path with 404, and the action turns the 404 into
    // a MicroflowException carrying the status.
    val settings = Host.settings(new File("example/settings.properties")) + ("constants.Shop.OrdersApiLocation" -> s"${root}rest/orders/v9")
    val other = new Host(settings, new File("example/app.json")).activator.service(classOf[InternalIntegration]).get
    val e = assertThrows(classOf[MicroflowException],
      () => other.executeMicroflow(other.core.createSystemContext(), "Shop.GetOrderText", Map("Number" -> Some(IntegerValue(7)))).get)
    assertEquals("404: Not Found", e.getMessage)
  }
}

/*
 * Runs a small SOAP endpoint from the JDK's HTTP server on a free local port. The endpoint records
 * the SOAPAction and body of each request and chooses its answer by the first Number element it
 * finds in the body. Each test builds a new host on the example with its OrderService location
 * constant pointing at that endpoint. It runs microflows through executeMicroflow, or sends
 * messages directly with callWebservice, then checks the returned value or exception and the
 * recorded request. JUnit creates a new instance, and so a new endpoint, for each test, and
 * @AfterEach stops it.
 */
package com.dravivo.integration.webservices.call

import java.io.{ByteArrayInputStream, File}
import java.net.{InetSocketAddress, ServerSocket}
import java.nio.charset.StandardCharsets.UTF_8

import com.dravivo.basis.launcher.Host
import com.dravivo.basis.value.{DecimalValue, DravivoValue, IntegerValue, StringValue}
import com.dravivo.integration.WebserviceException
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.modules.microflowengine.MicroflowException
import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}

import scala.util.Try

/**
 * The call web service action and callWebservice, through the host started on the
 * example, against a small SOAP endpoint on 127.0.0.1 that answers GetOrder for the number it gets:
 * order 13 gives a SOAP fault, order 404 an HTTP 404, order 0 a nil total, any other n a total of
 * n * 2.5.
 */
class WebServiceCallTest {
  /**
   * The namespace of the GetOrder response elements, also matched in the request bodies.
   */
  private val ns = "http://example.com/shop/OrderService"
  /**
   * The handler appends from the server's thread while the test reads on its own thread; volatile
   * makes each newly assigned Vector visible to the test.
   */
  @volatile private var requests = Vector.empty[(String, String)]

  /**
   * Port 0 picks a free port, and a backlog of 0 leaves the queue length to the system default.
   */
  private val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
  server.createContext("/ws/OrderService", exchange => {
    val body = new String(exchange.getRequestBody.readAllBytes(), UTF_8)
    requests :+= (exchange.getRequestHeaders.getFirst("SOAPAction") -> body)
    // Accepts an optional namespace prefix and attributes on Number; a body without Number gives
    // -1, which falls to the last case and answers a total of -2.5.
    val number = """<(?:\w+:)?Number[^>]*>(\d+)<""".r.findFirstMatchIn(body).map(_.group(1).toInt).getOrElse(-1)
    def envelope(content: String) =
      s"""<soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"><soap:Body>$content</soap:Body></soap:Envelope>"""
    val (status, answer) = number match {
      case 13 => 500 -> envelope("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>Order 13 does not exist</faultstring></soap:Fault>")
      case 404 => 404 -> "not here"
      case 0 => 200 -> envelope(s"""<o:GetOrderResponse xmlns:o="$ns"><Order><Total xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:nil="true"/></Order></o:GetOrderResponse>""")
      // Any other number n answers a total of n * 2.5, for example 7 gives 17.5.
      case n => 200 -> envelope(s"""<o:GetOrderResponse xmlns:o="$ns"><Order><Number>$n</Number><Total>${BigDecimal(n) * 2.5}</Total></Order></o:GetOrderResponse>""")
    }
    val bytes = answer.getBytes(UTF_8)
    exchange.getResponseHeaders.set("Content-Type", "text/xml; charset=utf-8")
    // The status and exact byte length go out before the body, as the exchange requires.
    exchange.sendResponseHeaders(status, bytes.length)
    exchange.getResponseBody.write(bytes)
    exchange.close()
  })
  // Started in the constructor, so the endpoint listens before any host is built.
  server.start()
  /** The unqualified children of GetOrder that the published service's XSD asks for. */
  private val content = "<Number>%d</Number><Customer>Ann</Customer><Line><Product>Tea</Product><Quantity>1</Quantity></Line>"
  /**
   * The endpoint's address; integration passes it to the host unless a test gives another.
   */
  private val location = s"http://127.0.0.1:${server.getAddress.getPort}/ws/OrderService"

  /**
   * Adds the location as the value of the constant Shop.OrderServiceLocation and only activates
   * the host without serving HTTP, since all calls go outwards.
   */
  private def integration(location: String = location): InternalIntegration = {
    val settings = Host.settings(new File("example/settings.properties")) + ("constants.Shop.OrderServiceLocation" -> location)
    new Host(settings, new File("example/app.json")).activator.service(classOf[InternalIntegration]).get
  }

  /**
   * Runs the microflow in a new system context, with Number as its only argument.
   */
  private def getOrderTotal(i: InternalIntegration, number: Int, microflow: String = "Shop.GetOrderTotal"): Try[Option[DravivoValue]] =
    i.executeMicroflow(i.core.createSystemContext(), microflow, Map("Number" -> Some(IntegerValue(number))))

  @AfterEach
  def stop(): Unit = server.stop(0)

  @Test
  def callWebServiceActionSendsTheParametersAndStoresTheSimpleResult(): Unit = {
    val i = integration()
    // Order 7 answers 7 * 2.5 = 17.5; the request must carry the quoted SOAPAction "GetOrder".
    assertEquals(Some(DecimalValue(new java.math.BigDecimal("17.5"))), getOrderTotal(i, 7).get)
    val (soapAction, body) = requests.last
    assertEquals("\"GetOrder\"", soapAction)
    // The backreference \1 makes the GetOrder element open and close with the same prefix that
    // declares the namespace, while its children stay unqualified.
    assertTrue(body.matches(s"""(?s).*<(\\w+):GetOrder xmlns:\\1="$ns">$content</\\1:GetOrder>.*""".format(7)), body)
    // 8 * 2.5 = 20.0 and 9 * 2.5 = 22.5; for the template variant only the order of the children
    // is checked.
    assertEquals(Some(DecimalValue(new java.math.BigDecimal("20.0"))), getOrderTotal(i, 8, "Shop.GetOrderTotalFromTemplate").get)
    assertTrue(requests.last._2.contains("<Number>8</Number><Customer>Ann</Customer><Line>"), requests.last._2)
    assertEquals(Some(DecimalValue(new java.math.BigDecimal("22.5"))), getOrderTotal(i, 9, "Shop.GetOrderTotalAdvanced").get)
  }

  @Test
  def requestsFromExportMappingsAndTheAnswerThroughAnImportMapping(): Unit = {
    val i = integration()
    // The mapped microflows also take a Customer argument.
    def call(microflow: String, number: Int) = i.executeMicroflow(i.core.createSystemContext(), microflow,
      Map("Number" -> Some(IntegerValue(number)), "Customer" -> Some(StringValue("Ann")))).get
    assertEquals(Some(DecimalValue(new java.math.BigDecimal("17.5"))), call("Shop.GetOrderTotalMapped", 7))
    val whole = requests.last._2
    assertTrue(whole.matches(s"""(?s).*<(\\w+):GetOrder xmlns:\\1="$ns">$content</\\1:GetOrder>.*""".format(7)), whole)
    assertEquals(Some(DecimalValue(new java.math.BigDecimal("22.5"))), call("Shop.GetOrderTotalMappedAdvanced", 9))
    val advanced = requests.last._2
    // The advanced variant may put other attributes on GetOrder, so only the element name and its
    // children are fixed.
    assertTrue(advanced.matches(s"""(?s).*:GetOrder [^>]*>$content</\\w+:GetOrder>.*""".format(9)), advanced)
  }

  @Test
  def aNilResultLeavesTheVariableEmpty(): Unit =
    // Order 0 answers a Total marked xsi:nil, which leaves the result empty (None) instead of a
    // value.
    assertEquals(None, getOrderTotal(integration(), 0).get)

  @Test
  def aSoapFaultFailsTheActionWithTheFaultText(): Unit = {
    // The fault code soap:Server surfaces without its prefix, and the message quotes the
    // faultstring as the reason.
    val e = assertThrows(classOf[WebserviceException], () => getOrderTotal(integration(), 13).get)
    assertEquals("Server", e.faultCode)
    assertTrue(e.getMessage.contains("reason: Order 13 does not exist"), e.getMessage)
  }

  @Test
  def anHttpErrorFailsTheActionWithItsStatus(): Unit = {
    // The message gives the status code together with its reason phrase.
    val e = assertThrows(classOf[WebserviceException], () => getOrderTotal(integration(), 404).get)
    assertEquals("The server sent HTTP status code 404: Not Found", e.getMessage)
  }

  @Test
  def anUnreachableLocationFailsTheAction(): Unit = {
    // The port is taken and released at once, so nothing listens there; the action then fails with
    // a MicroflowException, not a WebserviceException.
    val closed = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }
    val e = assertThrows(classOf[MicroflowException], () => getOrderTotal(integration(s"http://127.0.0.1:$closed/ws"), 7).get)
    assertEquals("Error calling webservice", e.getMessage)
  }

  @Test
  def callWebserviceSendsTheMessageAsItIs(): Unit = {
    val i = integration()
    val message = s"""<soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"><soap:Body><GetOrder xmlns="$ns"><Number>%d</Number></GetOrder></soap:Body></soap:Envelope>"""
    // The message goes out unchanged, whether passed as a string or as a stream: 4 answers 10.0
    // and 6 answers 15.0, and the recorded body equals the message sent.
    val fromString = i.callWebservice(location, "GetOrder", message.format(4))
    assertTrue(new String(fromString.getStream().readAllBytes(), UTF_8).contains("<Total>10.0</Total>"))
    assertEquals("\"GetOrder\"" -> message.format(4), requests.last)
    val fromStream = i.callWebservice(location, "GetOrder", new ByteArrayInputStream(message.format(6).getBytes(UTF_8)))
    assertTrue(new String(fromStream.getStream().readAllBytes(), UTF_8).contains("<Total>15.0</Total>"))
    // A SOAP fault throws a WebserviceException directly from callWebservice.
    val fault = assertThrows(classOf[WebserviceException], () => i.callWebservice(location, "GetOrder", message.format(13)))
    assertTrue(fault.getMessage.contains("Order 13 does not exist"), fault.getMessage)
  }
}

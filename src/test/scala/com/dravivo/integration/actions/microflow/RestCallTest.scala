/*
 * Drives the example app's REST-calling microflows against an echo server on a free local port.
 * JUnit builds a new instance for each test, so each test gets its own server, which is stopped
 * after the test. Each test builds an unserved host whose orders location constant points at this
 * server, runs a microflow, and compares the echoed request or the returned object with what the
 * call should send. Paths ending in orders/404 and imported get special answers.
 */
package com.dravivo.integration.actions.microflow

import java.io.{ByteArrayInputStream, File}
import java.net.{InetSocketAddress, ServerSocket}
import java.nio.charset.StandardCharsets.UTF_8

import com.dravivo.basis.launcher.Host
import com.dravivo.basis.value.{DravivoValue, IntegerValue, LongValue, ObjectValue, StringValue}
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.modules.microflowengine.MicroflowException
import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}

import scala.util.Try

/**
 * Call REST operation and call REST service, through the host started on the
 * example, against a small REST endpoint on 127.0.0.1 that answers with the request it got: its
 * request line, the headers the calls set and its body. Order 404 answers 404 Not Found; a post to
 * imported gets its body back as JSON.
 */
class RestCallTest {
  private val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
  server.createContext("/", exchange => {
    val requestHeaders = exchange.getRequestHeaders
    // Only these four headers are echoed, in this order and only when present, each as "Name:
    // value" with a newline. The expected texts list the headers in the same order.
    val headers = Seq("Accept", "Authorization", "X-Customer", "Content-Type").flatMap(h => Option(requestHeaders.getFirst(h)).map(v => s"$h: $v\n")).mkString
    val body = new String(exchange.getRequestBody.readAllBytes(), UTF_8)
    // Example: a GET to /orders/7 with only Accept set echoes "GET /orders/7", then "Accept:
    // application/json", then an empty line. A blank line always separates the headers from the
    // body.
    val answer = s"${exchange.getRequestMethod} ${exchange.getRequestURI}\n$headers\n" + body
    val status = if (exchange.getRequestURI.getPath.endsWith("/orders/404")) 404 else 200
    val json = Option.when(exchange.getRequestURI.getPath.endsWith("/imported"))(body)
    // A path ending in /imported gets its request body back as application/json. An orders/404
    // path gets a fixed text. Every other request gets its echo as plain text.
    val bytes = json.getOrElse(if (status == 404) "no order 404" else answer).getBytes(UTF_8)
    exchange.getResponseHeaders.set("Content-Type", if (json.isDefined) "application/json" else "text/plain; charset=utf-8")
    exchange.sendResponseHeaders(status, bytes.length)
    exchange.getResponseBody.write(bytes)
    exchange.close()
  })
  server.start()
  /**
   * The port is read after start. The system chose it, because port 0 was requested.
   */
  private val port = server.getAddress.getPort

  /**
   * base becomes the Shop.OrdersApiLocation constant. The Host is built but never served, and its
   * integration service is taken from the activator.
   */
  private def integration(base: String = s"http://127.0.0.1:$port/rest/orders/v1"): InternalIntegration = {
    val settings = Host.settings(new File("example/settings.properties")) + ("constants.Shop.OrdersApiLocation" -> base)
    new Host(settings, new File("example/app.json")).activator.service(classOf[InternalIntegration]).get
  }

  private def run(i: InternalIntegration, microflow: String, arguments: (String, DravivoValue)*): Try[Option[DravivoValue]] =
    i.executeMicroflow(i.core.createSystemContext(), "Shop." + microflow, arguments.map { case (n, v) => n -> Some(v) }.toMap)

  private def text(result: Try[Option[DravivoValue]]): String = result.get.collect { case StringValue(s) => s }.orNull

  @AfterEach
  def stop(): Unit = server.stop(0)

  @Test
  def callRestOperationFillsPathQueryAndHeadersAndKeepsTheAnswer(): Unit = {
    val answer = text(run(integration(), "GetOrderJson", "Number" -> IntegerValue(7), "Customer" -> StringValue("Jane Doe")))
    // The space in "Jane Doe" arrives as %20 in the query. copies=2 is not passed as an argument,
    // so it comes from the app's call definition.
    assertEquals("GET /rest/orders/v1/orders/7?customer=Jane%20Doe&copies=2\nAccept: application/json\nAuthorization: Basic ZGVtbzpkZW1v\n\n", answer)
  }

  @Test
  def callRestOperationPostsTheBodyOfItsImplicitExportMapping(): Unit = {
    val result = run(integration(), "CreateOrderJson", "Number" -> IntegerValue(3), "Customer" -> StringValue("Ann"))
    val answer = text(result)
    // The JSON body's whitespace depends on the export, so the next check strips all whitespace
    // before looking for the two fields.
    assertTrue(answer.startsWith("POST /rest/orders/v1/orders\nAuthorization: Basic ZGVtbzpkZW1v\nX-Customer: Ann\nContent-Type: application/json\n\n{"), answer)
    assertTrue(answer.replaceAll("\\s", "").contains("\"Number\":3,\"Customer\":\"Ann\""), answer)
  }

  @Test
  def callRestOperationFailsOnANon2xxAnswer(): Unit = {
    // The echo answers orders/404 with status 404. The action's message is the status code and
    // reason phrase, not the answer body "no order 404".
    val e = assertThrows(classOf[MicroflowException], () => run(integration(), "GetOrderJson", "Number" -> IntegerValue(404), "Customer" -> StringValue("x")).get)
    assertEquals("404: Not Found", e.getMessage)
  }

  @Test
  def callRestServiceGetsAndPostsAndKeepsTheAnswerAsAString(): Unit = {
    val i = integration()
    assertEquals("GET /rest/orders/v1/orders/7?customer=Ann&copies=1\nAccept: application/json\nAuthorization: Basic ZGVtbzpkZW1v\n\n",
      text(run(i, "GetOrderText", "Number" -> IntegerValue(7))))
    // Here the body text is sent exactly as the microflow builds it, so the whole echo is
    // compared.
    assertEquals("POST /rest/orders/v1/orders\nAuthorization: Basic ZGVtbzpkZW1v\nX-Customer: Jane\nContent-Type: application/json\n\n{\"number\": 8, \"customer\": \"Jane\"}",
      text(run(i, "PostOrderText", "Number" -> IntegerValue(8), "Customer" -> StringValue("Jane"))))
  }

  @Test
  def aNon2xxAnswerFailsUnlessTheErrorResultIsTheHttpResponse(): Unit = {
    val i = integration()
    val e = assertThrows(classOf[MicroflowException], () => run(i, "GetOrderText", "Number" -> IntegerValue(404)).get)
    assertEquals("404: Not Found", e.getMessage)
    // The same 404 through GetOrderStatus comes back as a Long status value instead of failing the
    // microflow.
    assertEquals(Some(LongValue(404)), run(i, "GetOrderStatus", "Number" -> IntegerValue(404)).get)
  }

  @Test
  def anAnswerImportedWithAnImportMapping(): Unit = {
    // The echo answers /imported with the posted body as JSON. The imported Shop.Order therefore
    // holds the number that was sent and the customer that the microflow put into that body.
    val result = run(integration(), "GetOrderImported", "Number" -> IntegerValue(12))
    val order = result.get.flatMap(DravivoValue.toObject).get
    assertEquals(("Shop.Order", 12, "Ann"), (order.getType, order.getValue(null, "Number"), order.getValue(null, "Customer")))
  }

  @Test
  def aBodyExportedWithAnExportMapping(): Unit = {
    val result = run(integration(), "PostOrderMapped", "Number" -> IntegerValue(3), "Customer" -> StringValue("Ann"))
    assertEquals("""{"Number":3,"Customer":"Ann","Total":12.5}""", text(result).replaceAll("\\s", ""))
  }

  @Test
  def anAnswerIntoAFileDocumentStoresItsContent(): Unit = {
    val i = integration()
    val document = run(i, "GetOrderDocument", "Number" -> IntegerValue(5)).get.flatMap(DravivoValue.toObject).get
    assertEquals("Shop.OrderDocument", document.getType)
    // The request sets none of the four echoed headers and has no body, so the echo is the request
    // line followed by two newlines. That text becomes the document's content.
    assertEquals("GET /rest/orders/v1/orders/5\n\n", new String(i.core.getFileDocumentContent(null, document).readAllBytes(), UTF_8))
  }

  @Test
  def formDataSendsEachPartWithItsHeadersAndAFileDocumentAsAFile(): Unit = {
    val i = integration()
    val context = i.core.createSystemContext()
    val document = i.core.instantiate(context, "Shop.OrderDocument")
    document.setValue(context, "Name", "invoice.pdf")
    i.core.storeFileDocumentContent(context, document, new ByteArrayInputStream("%PDF-1.4".getBytes(UTF_8)))
    val answer = text(run(i, "PostOrderForm", "Number" -> IntegerValue(9), "Document" -> ObjectValue(document)))
    assertTrue(answer.startsWith("POST /rest/orders/v1/orders/9/documents\nContent-Type: multipart/form-data; boundary="), answer)
    // Multipart parts use CRLF line ends. (?s) lets .* cross line ends, so the patterns find a
    // part's name, its other headers, a blank line and then the part's value.
    assertTrue(answer.matches("""(?s).*name="number"\r\n.*\r\n\r\n9\r\n.*"""), answer)
    assertTrue(answer.matches("""(?s).*X-Kind: invoice\r\nContent-Disposition: form-data; name="document"; filename="invoice.pdf"\r\n.*\r\n\r\n%PDF-1.4\r\n.*"""), answer)
    // A form over 25 KiB is sent as well.
    val large = "%PDF-1.4" + " " * 30000
    i.core.storeFileDocumentContent(context, document, new ByteArrayInputStream(large.getBytes(UTF_8)))
    // The whole 30000-space content must come back inside its part, with the CRLF pairs around it.
    assertTrue(text(run(i, "PostOrderForm", "Number" -> IntegerValue(9), "Document" -> ObjectValue(document))).contains(s"\r\n\r\n$large\r\n"))
  }

  @Test
  def anOverriddenProxyGetsTheRequest(): Unit = {
    val answer = text(run(integration(), "GetOrderTextThroughProxy", "Number" -> IntegerValue(7), "ProxyPort" -> LongValue(port)))
    // The proxy port is the echo server itself, so the echo receives the absolute URL in its
    // request line, as a client sends to a proxy. No echoed header is set on this call.
    assertEquals(s"GET http://127.0.0.1:$port/rest/orders/v1/orders/7?customer=Ann\n\n", answer)
  }

  @Test
  def anUnreachableLocationFailsTheAction(): Unit = {
    // A port is taken from the system and its socket closed again, so connecting to it fails. The
    // action then reports a general message rather than a status.
    val closed = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }
    val e = assertThrows(classOf[MicroflowException], () => run(integration(s"http://127.0.0.1:$closed/rest"), "GetOrderText", "Number" -> IntegerValue(7)).get)
    assertEquals("Error calling REST service", e.getMessage)
  }
}

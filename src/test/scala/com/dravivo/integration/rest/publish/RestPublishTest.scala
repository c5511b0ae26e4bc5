/*
 * Starts one host for the whole class on a free port and sends requests to its REST endpoints
 * through send, which puts the root in front of each path and copies the given headers. Each test
 * reads status, headers and body to check how requests bind to microflows, how JSON passes through
 * the mappings and how credentials and roles are handled. It also checks error bodies, CORS, the
 * documentation redirects and the pages served under rest-doc/ and api-doc/. The tests do not
 * change shared state, so their order does not matter.
 */
package com.dravivo.integration.rest.publish

import java.io.File
import java.net.URI
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse.BodyHandlers
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.charset.StandardCharsets
import java.util.Base64

import com.dravivo.basis.launcher.{Host, HttpServer}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

/** The published REST service of the example, its rest-doc/ and api-doc/, over HTTP on the started host. */
@TestInstance(Lifecycle.PER_CLASS)
class RestPublishTest {
  /**
   * Set in start and stopped in stop; both are instance methods, which the per-class lifecycle
   * allows.
   */
  private var server: HttpServer = _
  private var root: String = _
  private val client = HttpClient.newHttpClient()

  @BeforeAll
  def start(): Unit = {
    // Port 0 lets the operating system choose a free port; the socket is closed so the host can
    // bind it.
    val port = { val s = new java.net.ServerSocket(0); try s.getLocalPort finally s.close() }
    root = s"http://127.0.0.1:$port/"
    val settings = Host.settings(new File("example/settings.properties")) ++
      Map("http.port" -> port.toString, "application.root.url" -> root)
    server = new Host(settings, new File("example/app.json")).serve()
  }

  @AfterAll
  def stop(): Unit = server.stop()

  /**
   * Every user is sent with the password "secret"; this test uses it for alice and victor.
   */
  private def basic(user: String) =
    "Basic " + Base64.getEncoder.encodeToString(s"$user:secret".getBytes(StandardCharsets.UTF_8))

  /**
   * An empty body sends no payload, which GET, OPTIONS and DELETE need.
   */
  private def send(method: String, path: String, headers: Seq[(String, String)] = Nil, body: String = ""): HttpResponse[String] = {
    val b = HttpRequest.newBuilder(URI.create(root + path))
      .method(method, if (body.isEmpty) BodyPublishers.noBody() else BodyPublishers.ofString(body))
    headers.foreach { case (k, v) => b.header(k, v) }
    client.send(b.build(), BodyHandlers.ofString())
  }

  /**
   * Answers null when the header is absent, so assertNull can check that a header is missing.
   */
  private def header(r: HttpResponse[_], name: String) = r.headers.firstValue(name).orElse(null)

  private val alice = Seq("Authorization" -> basic("alice"))

  @Test
  def operationsBindTheRequestToTheMicroflowAndAnswerItsResult(): Unit = {
    // 5 comes from the path, customer and copies from the query; all three appear in the
    // microflow's answer.
    val get = send("GET", "rest/orders/v1/orders/5?customer=Ann&copies=2", alice)
    assertEquals(200, get.statusCode)
    assertEquals("Order 5 of Ann, copies: 2", get.body)

    // The X-Customer header is bound to a parameter, and "hello" is 5 bytes, which the answer
    // reports; the operation answers 201 with a text/plain body.
    val post = send("POST", "rest/orders/v1/orders", alice :+ ("X-Customer" -> "Bob"), "hello")
    assertEquals(201, post.statusCode)
    assertEquals("text/plain", header(post, "Content-Type").split(';')(0))
    assertEquals("Order for Bob: 5 bytes", post.body)

    val echo = send("POST", "rest/orders/v1/echo", alice, "some bytes")
    assertEquals(200, echo.statusCode)
    // "some bytes" is 10 bytes, so the echoed body and its Content-Length match.
    assertEquals("10", header(echo, "Content-Length"))
    assertEquals("some bytes", echo.body)
  }

  @Test
  def anObjectBodyIsImportedAndTheResultExportedThroughTheMappings(): Unit = {
    // The order is imported through the mapping and the result is exported back; whitespace is
    // removed before comparing, so only the content has to match.
    val order = """{"Number":41,"Customer":"Ann","Total":7.5,"Lines":[{"Product":"Tea","Quantity":3}]}"""
    val r = send("POST", "rest/orders/v1/imported", alice :+ ("Content-Type" -> "application/json"), order)
    assertEquals(200, r.statusCode, r.body)
    assertEquals("application/json", header(r, "Content-Type").split(';')(0))
    assertEquals(order, r.body.replaceAll("\\s", ""))
    // The same body sent as text/plain is refused with 400, because that content type is not
    // supported.
    val text = send("POST", "rest/orders/v1/imported", alice :+ ("Content-Type" -> "text/plain"), order)
    assertEquals(400, text.statusCode)
    assertTrue(text.body.contains("Unsupported Content-Type header."), text.body)
  }

  @Test
  def aWrongPasswordAnswers401WithABasicChallenge(): Unit = {
    // A wrong password answers 401 with a WWW-Authenticate challenge for the Basic scheme.
    val r = send("GET", "rest/orders/v1/orders/5", Seq("Authorization" -> ("Basic " + Base64.getEncoder.encodeToString("alice:wrong".getBytes))))
    assertEquals(401, r.statusCode)
    assertTrue(header(r, "WWW-Authenticate").startsWith("Basic realm="))
    assertTrue(r.body.contains("Provided username-password combination is invalid."))
  }

  @Test
  def badArgumentsAnswerTheErrorBody(): Unit = {
    // With Accept set to application/xml the error comes as XML; a path value that is not an
    // Integer answers 404.
    val path = send("GET", "rest/orders/v1/orders/abc", alice :+ ("Accept" -> "application/xml"))
    assertEquals(404, path.statusCode)
    assertTrue(path.body.contains("<message xml:lang=\"en-US\">'abc' is not a valid Integer</message>"), path.body)
    // A query value that is not an Integer answers 400, with a JSON error body by default.
    val query = send("GET", "rest/orders/v1/orders/5?copies=many", alice)
    assertEquals(400, query.statusCode)
    assertEquals("""{"error":{"code":"400","message":"'many' is not a valid Integer"}}""", query.body)
  }

  @Test
  def usersWithoutTheRolesGet404AndGuestsOnlyWhatTheirRoleAllows(): Unit = {
    // victor authenticates but lacks the service's role, which answers 404 rather than 403.
    assertEquals(404, send("GET", "rest/orders/v1/orders/5", Seq("Authorization" -> basic("victor"))).statusCode)
    // A request with no credentials runs as guest; the missing copies parameter leaves its part of
    // the answer empty, and guest may not POST to orders (404).
    val guest = send("GET", "rest/orders/v1/orders/5?customer=Guest")
    assertEquals(200, guest.statusCode)
    assertEquals("Order 5 of Guest, copies: ", guest.body)
    assertEquals(404, send("POST", "rest/orders/v1/orders", body = "x").statusCode)
  }

  @Test
  def corsPreflightAndAWrongMethod(): Unit = {
    // The preflight echoes the requesting origin and the requested headers, lists the allowed
    // methods and allows caching for 86400 seconds.
    val preflight = send("OPTIONS", "rest/orders/v1/orders/5",
      Seq("Origin" -> "http://example.org", "Access-Control-Request-Headers" -> "X-Customer"))
    assertEquals(200, preflight.statusCode)
    assertEquals("http://example.org", header(preflight, "Access-Control-Allow-Origin"))
    assertEquals("GET, POST", header(preflight, "Access-Control-Allow-Methods"))
    assertEquals("X-Customer", header(preflight, "Access-Control-Allow-Headers"))
    assertEquals("86400", header(preflight, "Access-Control-Max-Age"))
    // A simple cross-origin request gets Allow-Credentials but no method list.
    val simple = send("GET", "rest/orders/v1/orders/5", alice :+ ("Origin" -> "http://example.org"))
    assertEquals("true", header(simple, "Access-Control-Allow-Credentials"))
    assertNull(header(simple, "Access-Control-Allow-Methods"))

    // orders/5 only accepts GET, so DELETE answers 405, with an Allow header naming GET.
    val delete = send("DELETE", "rest/orders/v1/orders/5", alice)
    assertEquals(405, delete.statusCode)
    assertEquals("GET", header(delete, "Allow"))
  }

  @Test
  def theServiceRootRedirectsToItsDocumentation(): Unit = {
    // The service root redirects with 303 to its documentation; that page's trailing-slash form
    // redirects on to the form without the slash.
    val r = send("GET", "rest/orders/v1/")
    assertEquals(303, r.statusCode)
    assertEquals("/rest-doc/rest/orders/v1/", header(r, "Location"))
    assertEquals("/rest-doc/rest/orders/v1", header(send("GET", "rest-doc/rest/orders/v1/"), "Location"))
  }

  @Test
  def restDocServesTheOverviewSwaggerUiAndSwaggerJson(): Unit = {
    // The overview links each service relative to rest-doc/ and shows it under its name,
    // OrdersApi.
    assertTrue(send("GET", "rest-doc/").body.contains("""<a href="./rest/orders/v1">OrdersApi</a>"""))
    val page = send("GET", "rest-doc/rest/orders/v1").body
    assertTrue(page.contains(s"""url: "${root}rest-doc/rest/orders/v1/swagger.json""""), page)
    assertTrue(page.contains("""<script src="/rest-doc/swagger-ui-bundle.js""""))
    assertEquals(200, send("GET", "rest-doc/swagger-ui-bundle.js").statusCode)
    val json = send("GET", "rest-doc/rest/orders/v1/swagger.json")
    // swagger.json gives host and port from the root URL without scheme or trailing slash, lists
    // http as its scheme, and may be fetched from any origin.
    assertTrue(json.body.contains(s""""host":"${root.stripPrefix("http://").stripSuffix("/")}""""), json.body)
    assertTrue(json.body.contains(""""schemes":["http"]"""))
    assertEquals("*", header(json, "Access-Control-Allow-Origin"))
    // A path under rest-doc/ that names no published service answers 404.
    assertEquals(404, send("GET", "rest-doc/rest/nothing/here").statusCode)
  }

  @Test
  def apiDocLinksTheDocumentationPages(): Unit = {
    // The api-doc/ page links the REST and SOAP documentation pages relative to itself.
    val body = send("GET", "api-doc/").body
    assertTrue(body.contains("""<a href="../rest-doc/">REST documentation</a>"""))
    assertTrue(body.contains("""<a href="../ws-doc/">SOAP Web Service documentation</a>"""))
  }
}

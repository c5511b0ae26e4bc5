/*
 * Starts one host for the whole class on a free port and seeds three orders with two lines each.
 * The tests then send OData v4 and v3 requests over HTTP, authenticating with Basic credentials
 * whose password equals the user name. They check the served documents, the query options, paging,
 * navigation, errors, per-user access and changes. All tests share the seeded data, so the tests
 * that write use their own order numbers and leave the three seeded orders unchanged for the
 * reading tests.
 */
package com.dravivo.integration.odata.publish

import java.io.File
import java.net.http.{HttpClient, HttpRequest => JHttpRequest, HttpResponse => JHttpResponse}
import java.net.{ServerSocket, URI, URLEncoder}
import java.nio.charset.StandardCharsets
import java.util.Base64

import com.dravivo.basis.launcher.{Host, HttpServer}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import spray.json._

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ODataPublishTest {
  /**
   * Set in start and read by the session count check.
   */
  private var host: Host = _
  private var server: HttpServer = _
  private var root: String = _
  private val client = HttpClient.newHttpClient()

  @BeforeAll
  def start(): Unit = {
    val port = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }
    root = s"http://127.0.0.1:$port/"
    val settings = Host.settings(new File("example/settings.properties")) ++
      Map("http.port" -> port.toString, "application.root.url" -> root, "log.level" -> "3")
    host = new Host(settings, new File("example/app.json"))
    server = host.serve()
    // Each order is committed before its lines are created, since each line points at its order
    // through the association.
    val core = host.component.core
    val context = core.createSystemContext()
    // Three orders times two products gives six OrderLines, each with a Quantity of 2; Alice owns
    // 1001 and 1003, and Bob owns 1002.
    Seq((1001, "Alice", "12.50"), (1002, "Bob", "99.00"), (1003, "Alice", "5.25")).foreach { case (n, c, t) =>
      val order = core.instantiate(context, "Shop.Order")
      order.setValue(context, "Number", Integer.valueOf(n))
      order.setValue(context, "Customer", c)
      order.setValue(context, "Total", new java.math.BigDecimal(t))
      core.commit(context, order)
      Seq("Pen", "Ink").foreach { p =>
        val line = core.instantiate(context, "Shop.OrderLine")
        line.setValue(context, "Product", s"$p-$n")
        line.setValue(context, "Quantity", Integer.valueOf(2))
        line.setValue(context, "Shop.OrderLine_Order", order)
        core.commit(context, line)
      }
    }
  }

  @AfterAll
  def stop(): Unit = server.stop()

  /**
   * The password sent is the user name again; passing null as user sends no Authorization header
   * at all, which the 401 check relies on.
   */
  private def send(method: String, path: String, user: String = "demo", body: Option[String] = None,
                   headers: Seq[(String, String)] = Nil): JHttpResponse[String] = {
    val builder = JHttpRequest.newBuilder(URI.create(root + path))
      .method(method, body.fold(JHttpRequest.BodyPublishers.noBody())(b => JHttpRequest.BodyPublishers.ofString(b)))
    if (user != null) builder.header("Authorization",
      "Basic " + Base64.getEncoder.encodeToString(s"$user:$user".getBytes(StandardCharsets.UTF_8)))
    headers.foreach { case (k, v) => builder.header(k, v) }
    client.send(builder.build(), JHttpResponse.BodyHandlers.ofString())
  }

  private def get(path: String, user: String = "demo") = send("GET", path, user)

  /**
   * Encodes an option value for the query string; URLEncoder turns spaces into '+'.
   */
  private def q(s: String) = URLEncoder.encode(s, StandardCharsets.UTF_8)

  /**
   * Reads the "value" array that wraps every entity collection in a JSON answer.
   */
  private def values(r: JHttpResponse[String]): Vector[JsObject] =
    r.body.parseJson.asJsObject.fields("value").asInstanceOf[JsArray].elements.map(_.asJsObject)

  private def numbers(r: JHttpResponse[String]): Vector[Int] = values(r).map(_.fields("Number").asInstanceOf[JsNumber].value.toInt)

  @Test
  def serviceDocumentMetadataAndEntitySetsAreServed(): Unit = {
    val doc = get("odata/orders/v1/")
    assertEquals(200, doc.statusCode, doc.body)
    // The service document lists the entity sets in the order Orders, then OrderLines.
    assertEquals(Vector("Orders", "OrderLines"), values(doc).map(_.fields("url").asInstanceOf[JsString].value))
    val metadata = get("odata/orders/v1/$metadata")
    assertEquals(200, metadata.statusCode)
    assertTrue(metadata.body.contains("<EntitySet Name=\"Orders\" EntityType=\"Shop.Order\""), metadata.body)
    val orders = get("odata/orders/v1/Orders")
    assertEquals(200, orders.statusCode, orders.body)
    assertEquals(Vector(1001, 1002, 1003), numbers(orders))
    val one = get("odata/orders/v1/Orders(1002)")
    assertEquals("Bob", one.body.parseJson.asJsObject.fields("Customer").asInstanceOf[JsString].value, one.body)
  }

  @Test
  def queryOptionsFilterSortPageAndCount(): Unit = {
    // Alice's orders are 1001 and 1003; sorting Number descending gives 1003, 1001.
    assertEquals(Vector(1003, 1001), numbers(get(s"odata/orders/v1/Orders?$$filter=${q("Customer eq 'Alice'")}&$$orderby=${q("Number desc")}")))
    // Total gt 10 keeps 1001 (12.50) and 1002 (99.00); 1001 belongs to Alice, so the negated
    // startswith leaves only 1002.
    assertEquals(Vector(1002), numbers(get(s"odata/orders/v1/Orders?$$filter=${q("Total gt 10 and not startswith(Customer,'A')")}")))
    // Only Bob contains an 'o', which gives 1002, and only 1003 has a Total below 6 (5.25); the or
    // joins both.
    assertEquals(Vector(1002, 1003), numbers(get(s"odata/orders/v1/Orders?$$filter=${q("contains(Customer,'o') or Total lt 6")}")))
    // The largest Total is 99.00, on order 1002.
    assertEquals(Vector(1002), numbers(get(s"odata/orders/v1/Orders?$$orderby=${q("Total desc")}&$$top=1")))
    assertEquals(Vector(1002, 1003), numbers(get("odata/orders/v1/Orders?$skip=1")))
    val counted = get("odata/orders/v1/Orders?$top=1&$count=true")
    // @odata.count counts every match (3), although $top returns one entity.
    assertEquals(JsNumber(3), counted.body.parseJson.asJsObject.fields("@odata.count"))
    // The $count segment answers a bare number as text; the filter leaves Alice's two orders.
    assertEquals("2", get(s"odata/orders/v1/Orders/$$count?$$filter=${q("Customer eq 'Alice'")}").body)
    // The $count segment honours $skip here: skipping 2 of 3 leaves 1.
    assertEquals("1", get("odata/orders/v1/Orders/$count?$skip=2").body)
  }

  @Test
  def pagesEndWithALinkToTheNextPage(): Unit = {
    // Filtering on Quantity eq 2 keeps only the six seeded lines, so a line with another quantity
    // created by another test cannot change the count; the first page holds 4 of them.
    val first = get(s"odata/orders/v1/OrderLines?$$orderby=Product&$$filter=${q("Quantity eq 2")}").body.parseJson.asJsObject
    assertEquals(4, first.fields("value").asInstanceOf[JsArray].elements.size)
    val next = first.fields("@odata.nextLink").asInstanceOf[JsString].value
    // The nextLink repeats the request's options and adds $skip=4; it arrives percent-encoded, so
    // it is decoded before comparing.
    assertEquals(root + "odata/orders/v1/OrderLines?$orderby=Product&$filter=Quantity eq 2&$skip=4", java.net.URLDecoder.decode(next, "UTF-8"))
    // send puts the root in front of the path itself, so it is stripped from the absolute link;
    // the remaining 2 lines fit on one page, so no further link follows.
    val second = send("GET", next.stripPrefix(root))
    assertEquals(2, values(second).size)
    assertFalse(second.body.parseJson.asJsObject.fields.contains("@odata.nextLink"))
  }

  @Test
  def selectExpandAndNavigation(): Unit = {
    val selected = values(get("odata/orders/v1/Orders?$select=Customer&$filter=Number%20eq%201001")).head
    // $select=Customer also returns Number, the key, alongside the selected property.
    assertEquals(Set("Customer", "Number"), selected.fields.keySet)
    val expanded = values(get("odata/orders/v1/Orders?$expand=Lines&$filter=Number%20eq%201002")).head
    // The expanded lines come back in the order they were created: Pen, then Ink.
    assertEquals(Vector("Pen-1002", "Ink-1002"),
      expanded.fields("Lines").asInstanceOf[JsArray].elements.map(_.asJsObject.fields("Product").asInstanceOf[JsString].value))
    val lines = get("odata/orders/v1/Orders(1003)/Lines")
    assertEquals(Vector("Pen-1003", "Ink-1003"), values(lines).map(_.fields("Product").asInstanceOf[JsString].value))
    // The lambda in any tests each line of an order; only order 1001 has the line Ink-1001.
    assertEquals(Vector(1001), numbers(get(s"odata/orders/v1/Orders?$$filter=${q("Lines/any(l:l/Product eq 'Ink-1001')")}")))
  }

  @Test
  def errorsAnswerWithTheirStatus(): Unit = {
    val unknownSet = get("odata/orders/v1/Customers")
    assertEquals(404, unknownSet.statusCode)
    // The error body carries the status as the string "404" under error.code.
    assertEquals("404", unknownSet.body.parseJson.asJsObject.fields("error").asJsObject.fields("code").asInstanceOf[JsString].value)
    assertEquals(404, get("odata/orders/v1/Orders(4711)").statusCode)
    // A compound key that matches no line answers 404, not a parse error.
    assertEquals(404, get("odata/orders/v1/OrderLines(Product='Cup',Quantity=2.5)").statusCode)
    assertEquals(400, get(s"odata/orders/v1/Orders?$$filter=${q("Customer eq")}").statusCode)
    val wrongType = get(s"odata/orders/v1/Orders?$$filter=${q("Customer eq 5")}")
    assertEquals(400, wrongType.statusCode)
    assertTrue(wrongType.body.contains("do not match"), wrongType.body)
    // Ordering OrderLines by Quantity is refused with 400.
    assertEquals(400, get(s"odata/orders/v1/OrderLines?$$orderby=Quantity").statusCode)
    assertEquals(400, get("odata/orders/v1/Orders?$top=-1").statusCode)
    // A $select that names a path through a navigation property is refused with 400.
    assertEquals(400, get("odata/orders/v1/Orders?$select=Lines/Product").statusCode)
    assertEquals(401, get("odata/orders/v1/Orders", user = null).statusCode)
    assertEquals(401, get("odata/orders/v1/Orders", user = "nobody").statusCode)
    // A refused user's session ends with the request.
    val sessions = host.component.core.getNumberConcurrentSessions
    // guest authenticates but is refused with 403, unlike the unauthenticated 401 cases above.
    assertEquals(403, get("odata/orders/v1/Orders", user = "guest").statusCode)
    assertEquals(sessions, host.component.core.getNumberConcurrentSessions)
  }

  @Test
  def queriesRunUnderTheUsersAccess(): Unit = {
    // viewer can read Orders but not OrderLines: the set answers 404, the navigation to it answers
    // 404, expanding it answers 400, and the service document leaves it out.
    assertEquals(Vector(1001, 1002, 1003), numbers(get("odata/orders/v1/Orders", user = "viewer")))
    assertEquals(404, get("odata/orders/v1/OrderLines", user = "viewer").statusCode)
    assertEquals(404, get("odata/orders/v1/Orders(1001)/Lines", user = "viewer").statusCode)
    assertEquals(400, get("odata/orders/v1/Orders?$expand=Lines", user = "viewer").statusCode)
    assertEquals(Vector("Orders"), values(get("odata/orders/v1/", user = "viewer")).map(_.fields("url").asInstanceOf[JsString].value))
  }

  @Test
  def changesCreateUpdateAndDeleteEntities(): Unit = {
    val json = Seq("Content-Type" -> "application/json")
    // A created entity answers 201, with a Location relative to the service root built from its
    // key.
    val created = send("POST", "odata/orders/v1/Orders", body = Some("""{"Number": 2001, "Customer": "Carol", "Total": 7.5}"""), headers = json)
    assertEquals(201, created.statusCode, created.body)
    assertEquals("Orders(2001)", created.headers.firstValue("Location").orElse(""))
    // With return=representation the PATCH answers 200 and the updated entity in its body; the GET
    // that follows checks that the change was stored.
    val patched = send("PATCH", "odata/orders/v1/Orders(2001)", body = Some("""{"Customer": "Dave"}"""),
      headers = json :+ ("Prefer" -> "return=representation"))
    assertEquals(200, patched.statusCode, patched.body)
    assertEquals(JsString("Dave"), patched.body.parseJson.asJsObject.fields("Customer"))
    assertEquals("Dave", get("odata/orders/v1/Orders(2001)").body.parseJson.asJsObject.fields("Customer").asInstanceOf[JsString].value)
    val line = send("POST", "odata/orders/v1/OrderLines", body = Some("""{"Product": "Cup", "Quantity": 1, "Order@odata.bind": "Orders(2001)"}"""),
      headers = json)
    assertEquals(201, line.statusCode, line.body)
    assertEquals(Vector("Cup"), values(get("odata/orders/v1/Orders(2001)/Lines")).map(_.fields("Product").asInstanceOf[JsString].value))
    // Binding Lines to OrderLines('Cup') while creating an order is refused with 422.
    assertEquals(422, send("POST", "odata/orders/v1/Orders", body = Some("""{"Number": 2004, "Lines@odata.bind": ["OrderLines('Cup')"]}"""),
      headers = json).statusCode)
    // After a 204 on the delete, reading the same key answers 404.
    assertEquals(204, send("DELETE", "odata/orders/v1/Orders(2001)").statusCode)
    assertEquals(404, get("odata/orders/v1/Orders(2001)").statusCode)
  }

  @Test
  def invalidChangesAreRefused(): Unit = {
    val json = Seq("Content-Type" -> "application/json")
    // A value of the wrong type answers 422, and the error names the offending property as its
    // target.
    val wrongType = send("POST", "odata/orders/v1/Orders", body = Some("""{"Number": 2002, "Customer": 5}"""), headers = json)
    assertEquals(422, wrongType.statusCode, wrongType.body)
    assertTrue(wrongType.body.contains("\"target\":\"Customer\""), wrongType.body)
    val unknown = send("POST", "odata/orders/v1/Orders", body = Some("""{"Number": 2003, "Colour": "red"}"""), headers = json)
    assertEquals(422, unknown.statusCode, unknown.body)
    // Changing Number, the key of an existing order, is refused with 422.
    assertEquals(422, send("PATCH", "odata/orders/v1/Orders(1001)", body = Some("""{"Number": 9}"""), headers = json).statusCode)
    // OrderLines refuses DELETE with 405, while deleting an order key that does not exist answers
    // 404.
    val notDeletable = send("DELETE", "odata/orders/v1/OrderLines('Pen-1001')")
    assertEquals(405, notDeletable.statusCode, notDeletable.body)
    assertEquals(404, send("DELETE", "odata/orders/v1/Orders(4711)").statusCode)
  }

  @Test
  def oData3AnswersInAtom(): Unit = {
    // Version 3 uses $inlinecount and substringof(needle, haystack) in place of $count and
    // contains; only Bob contains an 'o', so the feed counts 1.
    val feed = get(s"odata/orders/v3/Orders?$$inlinecount=allpages&$$filter=${q("substringof('o',Customer)")}")
    assertEquals(200, feed.statusCode, feed.body)
    assertTrue(feed.headers.firstValue("Content-Type").orElse("").startsWith("application/atom+xml"))
    val xml = scala.xml.XML.loadString(feed.body)
    assertEquals("1", (xml \ "count").text)
    assertEquals(Seq("Bob"), (xml \\ "Customer").map(_.text))
    // $count is not a version 3 option, so it answers 400.
    assertEquals(400, get(s"odata/orders/v3/Orders?$$count=true").statusCode)
  }
}

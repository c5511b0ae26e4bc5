/*
 * Serves an in-memory set of orders over HTTP on a free loopback port, so tests can drive an OData
 * client against known data and then inspect what it sent. Each request is decoded and appended to
 * requests before handle picks a branch by method and path. Reads go through select, which
 * filters, sorts and pages the rows of data, while POST, PATCH and DELETE change data in place.
 * Setting failWith makes every following request fail with that status until it is cleared. The
 * server starts in the constructor, so call stop when done.
 */
package com.dravivo.integration.data

import java.net.{InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import spray.json._

import scala.collection.mutable

/**
 * A small OData 4 service of orders (key Number) on 127.0.0.1 for the tests, answering from its request: the
 * entity set Orders with $filter (comparisons joined by and), $orderby, $top and $skip; one order's
 * $value; create, change and delete. It records each request.
 */
class ODataTestServer(orders: Int) {
  /**
   * One recorded call. query holds decoded parameter names and values, and language is the first
   * Accept-Language header, or null when none was sent.
   */
  case class Request(method: String, path: String, query: Map[String, String], body: String, language: String)

  val requests: mutable.Buffer[Request] = mutable.Buffer.empty
  /**
   * Keys run from 101 to 100 + orders. For example, i = 2 gives key 102 with Total 20.5, and odd
   * and even i alternate between two customers. The linked map keeps insertion order, which is the
   * row order of an unsorted read.
   */
  val data: mutable.LinkedHashMap[Long, Map[String, JsValue]] = mutable.LinkedHashMap.from((1 to orders).map(i =>
    (100L + i) -> Map("Number" -> JsNumber(100 + i), "Customer" -> JsString(if (i % 2 == 0) "Ann" else "Bob"),
      "Total" -> JsNumber(BigDecimal(i * 10) + BigDecimal("0.5")))))
  /**
   * Volatile, so a value set from the test thread is seen by the server thread on the next
   * request.
   */
  @volatile var failWith: Option[(Int, String)] = None

  /**
   * Port 0 lets the system pick a free port, and url reads the real port back.
   */
  private val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
  // Prints any failure before rethrowing it, so it shows in the test output.
  server.createContext("/odata/orders/v1/", (e: HttpExchange) =>
    try handle(e) catch { case t: Throwable => t.printStackTrace(); throw t })
  server.start()

  val url: String = s"http://127.0.0.1:${server.getAddress.getPort}/odata/orders/v1/"

  def stop(): Unit = server.stop(0)

  private val OneOrder = """Orders\((\d+)\)""".r
  private val OrderValue = """Orders\((\d+)\)/\$value""".r

  private def handle(e: HttpExchange): Unit = {
    val path = e.getRequestURI.getRawPath.stripPrefix("/odata/orders/v1/")
    val query = Option(e.getRequestURI.getRawQuery).toSeq.flatMap(_.split('&')).map { p =>
      // For "$top=5" the '=' is at index 4, so the split gives "$top" and "=5". Dropping the '='
      // leaves the value "5", and both halves are then URL-decoded.
      val (k, v) = p.splitAt(p.indexOf('='))
      URLDecoder.decode(k, StandardCharsets.UTF_8) -> URLDecoder.decode(v.drop(1), StandardCharsets.UTF_8)
    }.toMap
    val body = new String(e.getRequestBody.readAllBytes(), StandardCharsets.UTF_8)
    // Recorded before any branch runs, so requests answered by failWith or by 404 are kept too.
    requests.synchronized(requests += Request(e.getRequestMethod, path, query, body, e.getRequestHeaders.getFirst("Accept-Language")))
    def answer(status: Int, content: String, contentType: String = "application/json", headers: Seq[(String, String)] = Nil): Unit = {
      val bytes = content.getBytes(StandardCharsets.UTF_8)
      e.getResponseHeaders.add("Content-Type", contentType)
      headers.foreach { case (k, v) => e.getResponseHeaders.add(k, v) }
      // A length of -1 sends no body, which HEAD and 204 need; the write below is skipped for the
      // same two cases.
      e.sendResponseHeaders(status, if (e.getRequestMethod == "HEAD" || status == 204) -1 else bytes.length.toLong)
      if (e.getRequestMethod != "HEAD" && status != 204) e.getResponseBody.write(bytes)
      e.close()
    }
    (failWith, e.getRequestMethod, path) match {
      // Checked first, so it overrides every route, including unknown paths.
      case (Some((status, message)), _, _) =>
        answer(status, s"""{"error":{"code":"$status","message":"$message"}}""")
      case (_, "GET", "Orders") => answer(200, JsObject("value" -> JsArray(select(query).map(JsObject(_)).toVector)).compactPrint)
      case (_, "GET" | "HEAD", OrderValue(id)) if data.contains(id.toLong) =>
        // Set by hand to the byte count of the body, so a HEAD, which sends no body, still reports
        // the size.
        e.getResponseHeaders.add("Content-Length", "7")
        answer(200, s"receipt", "text/plain")
      case (_, "POST", "Orders") =>
        // Number must be a JSON number, and a Number already present replaces that order.
        val fields = body.parseJson.asJsObject.fields
        val id = fields("Number").asInstanceOf[JsNumber].value.toLong
        data(id) = fields
        answer(201, JsObject(data(id)).compactPrint, headers = Seq("Location" -> s"${url}Orders($id)"))
      case (_, "PATCH", OneOrder(id)) if data.contains(id.toLong) =>
        // Sent fields override the stored ones and the others stay. Unknown ids fall through to
        // 404 because of the guard.
        data(id.toLong) = data(id.toLong) ++ body.parseJson.asJsObject.fields
        answer(204, "")
      case (_, "DELETE", OneOrder(id)) if data.contains(id.toLong) =>
        data.remove(id.toLong)
        answer(204, "")
      case _ => answer(404, """{"error":{"code":"404","message":"Not found"}}""")
    }
  }

  private val Comparison = """(\w+) (eq|ne|gt|ge|lt|le) (.+)""".r

  private def select(query: Map[String, String]): Seq[Map[String, JsValue]] = {
    def holds(order: Map[String, JsValue], term: String): Boolean = term match {
      case Comparison(name, op, literal) =>
        // Quoted literals become strings. Others lose an M or L suffix and become numbers, so
        // "Total ge 1.5M" compares against 1.5.
        val l = if (literal.startsWith("'")) JsString(literal.drop(1).dropRight(1)) else JsNumber(BigDecimal(literal.stripSuffix("M").stripSuffix("L")))
        val c = (order.getOrElse(name, JsNull), l) match {
          case (JsNumber(a), JsNumber(b)) => a.compare(b)
          case (JsString(a), JsString(b)) => a.compareTo(b)
          // A missing member, or a number compared with a string, counts as greater, so eq and lt
          // fail while ne and gt hold.
          case _ => 1
        }
        Map("eq" -> (c == 0), "ne" -> (c != 0), "gt" -> (c > 0), "ge" -> (c >= 0), "lt" -> (c < 0), "le" -> (c <= 0))(op)
    }
    // Terms are split only on " and ", and each loses one outer pair of parentheses. "(Number eq
    // 7) and (Total ge 1.5M)" yields the two bare comparisons, and an order must pass every one.
    val filtered = data.values.toSeq.filter(o => query.get("$filter").forall(_.split(" and ").forall(t => holds(o, t.stripPrefix("(").stripSuffix(")")))))
    // Items are applied from last to first, so the first item sorts last and decides the final
    // order.
    val sorted = query.get("$orderby").fold(filtered)(_.split(',').reverse.foldLeft(filtered) { (rows, item) =>
      // Appending " asc" supplies the default direction: "Total" gives Total asc, while "Total
      // desc" keeps desc as its second word.
      val Array(name, dir) = (item.trim + " asc").split(' ').take(2)
      val s = rows.sortWith((a, b) => (a(name), b(name)) match {
        case (JsNumber(x), JsNumber(y)) => x < y
        case (x, y) => x.toString < y.toString
      })
      if (dir == "desc") s.reverse else s
    })
    // Skip comes before top, so $skip=1&$top=1 on three rows returns the second row.
    sorted.drop(query.get("$skip").fold(0)(_.toInt)).take(query.get("$top").fold(Int.MaxValue)(_.toInt))
  }
}

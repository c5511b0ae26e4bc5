/*
 * Starts a host on the example application at a free local port and checks the odata-doc pages
 * over plain HTTP. It checks the index that links each published OData service, the OpenAPI
 * description served per service version, and the Swagger UI page with the script bundle it loads.
 * The host is stopped in the finally block, so a failing assertion does not leave it listening.
 */
package com.dravivo.integration.odata.publish

import java.io.File
import java.net.ServerSocket
import java.net.http.{HttpClient, HttpRequest => JHttpRequest, HttpResponse => JHttpResponse}
import java.net.URI

import com.dravivo.basis.launcher.Host
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import spray.json._

class ODataDocTest {

  @Test
  def docPagesListTheServicesAndDescribeThem(): Unit = {
    // Binding port 0 makes the operating system pick a free port; the socket is closed again at
    // once so that the host can bind that port itself.
    val port = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }
    val root = s"http://127.0.0.1:$port/"
    // With ++ the right-hand map wins on duplicate keys, so the port and root URL given here
    // replace any from the properties file; the root URL is what the absolute URLs asserted below
    // are built from.
    val settings = Host.settings(new File("example/settings.properties")) ++
      Map("http.port" -> port.toString, "application.root.url" -> root, "log.level" -> "3")
    val server = new Host(settings, new File("example/app.json")).serve()
    try {
      val client = HttpClient.newHttpClient()
      // Sends no Authorization header, so every page checked here must answer without credentials.
      def get(path: String) = client.send(JHttpRequest.newBuilder(URI.create(root + path)).build(), JHttpResponse.BodyHandlers.ofString())
      val index = get("odata-doc/")
      assertEquals(200, index.statusCode)
      // The index links each service relative to odata-doc/, so the link climbs one level to reach
      // odata/.
      assertTrue(index.body.contains("href=\"../odata/orders/v1/\""), index.body)
      val openApi = get("odata-doc/orders/v1/openapi.json").body.parseJson.asJsObject
      // The first entry of servers must be the service's absolute URL, with no trailing slash.
      assertEquals(JsString(root + "odata/orders/v1"), openApi.fields("servers").asInstanceOf[JsArray].elements.head.asJsObject.fields("url"))
      val paths = openApi.fields("paths").asJsObject.fields
      assertEquals(Set("get", "post"), paths("/Orders").asJsObject.fields.keySet)
      // The key-addressed path carries a shared parameters entry next to its operations, and
      // offers get and patch but no post.
      assertEquals(Set("parameters", "get", "patch"), paths("/OrderLines({key})").asJsObject.fields.keySet)
      // No v2 of the orders service is published, so its description is not found.
      assertEquals(404, get("odata-doc/orders/v2/openapi.json").statusCode)
      // the Swagger UI page (set up inline, on the webjar's files) loads the service's description
      val page = get("odata-doc/orders/v1")
      assertTrue(page.body.contains(s"""url: "${root}odata-doc/orders/v1/openapi.json""""), page.body)
      assertTrue(page.body.contains("""<script src="/odata-doc/swagger-ui-bundle.js""""), page.body)
      val bundle = get("odata-doc/swagger-ui-bundle.js")
      // A missing Content-Type falls back to an empty string, so the tuple comparison fails
      // instead of throwing.
      assertEquals((200, "application/javascript;charset=utf-8"), (bundle.statusCode, bundle.headers.firstValue("Content-Type").orElse("")))
      assertTrue(bundle.body.contains("SwaggerUIBundle"))
    } finally server.stop()
  }
}

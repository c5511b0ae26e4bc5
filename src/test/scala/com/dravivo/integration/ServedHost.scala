package com.dravivo.integration

import java.io.File
import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}

import com.dravivo.basis.launcher.{Host, HttpServer}
import org.junit.jupiter.api.{AfterEach, BeforeEach}

/**
 * Starts the host stand-in on the example and serves it on a free port for each test.
 */
trait ServedHost {
  var host: Host = _
  var server: HttpServer = _
  var root: String = _

  /** More settings for the host; root is known when they are asked. */
  def extraSettings: Map[String, String] = Map.empty

  @BeforeEach
  def start(): Unit = {
    val socket = new java.net.ServerSocket(0)
    val port = socket.getLocalPort
    socket.close()
    root = s"http://127.0.0.1:$port/"
    val settings = Host.settings(new File("example/settings.properties")) ++
      Map("http.port" -> port.toString, "application.root.url" -> root, "log.level" -> "5") ++ extraSettings
    host = new Host(settings, new File("example/app.json"))
    server = host.serve()
  }

  @AfterEach
  def stop(): Unit = server.stop()

  def send(request: HttpRequest.Builder): HttpResponse[String] =
    HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString())

  def post(path: String, body: String): HttpResponse[String] =
    send(HttpRequest.newBuilder(URI.create(root + path)).POST(HttpRequest.BodyPublishers.ofString(body)))

  def get(path: String): HttpResponse[String] = send(HttpRequest.newBuilder(URI.create(root + path)))
}

// Host stand-in: the runtime's HTTP server on 127.0.0.1, which hands each request to the request
// handler registered for the start of its path.
package com.dravivo.basis.launcher

import javax.servlet.http.{HttpServletRequest, HttpServletResponse}

import com.dravivo.basis.component.MxRuntime
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import org.eclipse.jetty.server.{Request, Server, ServerConnector}
import org.eclipse.jetty.server.handler.AbstractHandler

class HttpServer(runtime: MxRuntime, port: Int) {
  private val server = new Server()
  private val connector = new ServerConnector(server)
  connector.setHost("127.0.0.1")
  connector.setPort(port)
  server.addConnector(connector)
  server.setHandler(new AbstractHandler {
    override def handle(target: String, base: Request, request: HttpServletRequest, response: HttpServletResponse): Unit = {
      val path = request.getRequestURI.stripPrefix("/")
      val found = runtime.requestHandlers.keys.toSeq
        .filter(key => path.startsWith(key) || path == key.stripSuffix("/"))
        .maxByOption(_.length)
      base.setHandled(true)
      found match {
        case Some(key) =>
          runtime.requestHandlers(key).processRequest(new IMxRuntimeRequest(request), new IMxRuntimeResponse(response),
            path.stripPrefix(key.stripSuffix("/")).stripPrefix("/"))
        case None => response.sendError(HttpServletResponse.SC_NOT_FOUND)
      }
    }
  })

  def start(): Int = { server.start(); connector.getLocalPort }

  def stop(): Unit = server.stop()
}

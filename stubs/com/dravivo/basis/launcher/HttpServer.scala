// Host stand-in: the runtime's HTTP server on 127.0.0.1, which hands each request to the request
// handler registered for the start of its path. POST /admin runs an admin action, as the runtime's
// admin API does: {"action": name, "params": {...}} answers {"result": 0, "feedback": {...}}, or on
// failure the action's error code and message. POST /login with {"username": ..., "password": ...}
// logs the user in and sets the session cookie that later requests are known by (401 on a failed login).
package com.dravivo.basis.launcher

import javax.servlet.http.{HttpServletRequest, HttpServletResponse}

import com.dravivo.basis.component.MxRuntime
import com.dravivo.basis.session.Session
import com.dravivo.core.CoreRuntimeException
import com.dravivo.m2ee.api.{AdminException, IMxRuntimeRequest, IMxRuntimeResponse}
import org.json.JSONObject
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
      if (path == "admin" && request.getMethod == "POST") admin(request, response)
      else if (path == "login" && request.getMethod == "POST") login(request, response)
      else found match {
        case Some(key) =>
          runtime.requestHandlers(key).processRequest(new IMxRuntimeRequest(request), new IMxRuntimeResponse(response),
            path.stripPrefix(key.stripSuffix("/")).stripPrefix("/"))
        case None => response.sendError(HttpServletResponse.SC_NOT_FOUND)
      }
    }
  })

  private def admin(request: HttpServletRequest, response: HttpServletResponse): Unit = {
    val call = new JSONObject(new String(request.getInputStream.readAllBytes(), "UTF-8"))
    val answer = runtime.adminActions.get(call.getString("action")) match {
      case None => new JSONObject().put("result", -1).put("message", s"Unknown action '${call.getString("action")}'")
      case Some(action) =>
        try new JSONObject().put("result", 0).put("feedback", action.execute(call.optJSONObject("params", new JSONObject())))
        catch { case e: AdminException => new JSONObject().put("result", e.code).put("message", e.getMessage) }
    }
    response.setContentType("application/json")
    response.setCharacterEncoding("UTF-8")
    response.getWriter.write(answer.toString)
  }

  private def login(request: HttpServletRequest, response: HttpServletResponse): Unit = {
    val call = new JSONObject(new String(request.getInputStream.readAllBytes(), "UTF-8"))
    try {
      val session = runtime.getMainComponent().core.login(call.getString("username"), call.getString("password"),
        new IMxRuntimeRequest(request)).asInstanceOf[Session]
      response.addHeader("Set-Cookie", s"${Session.Cookie}=${session.id}; Path=/; HttpOnly")
    } catch {
      case _: CoreRuntimeException => response.setStatus(HttpServletResponse.SC_UNAUTHORIZED)
    }
  }

  def start(): Int = { server.start(); connector.getLocalPort }

  def stop(): Unit = server.stop()
}

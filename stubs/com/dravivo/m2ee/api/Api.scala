// Host stand-in: the runtime's management API (see README, "Host stand-in").
package com.dravivo.m2ee.api

import java.io.{InputStream, OutputStream}
import javax.servlet.http.{HttpServletRequest, HttpServletResponse}

import com.dravivo.externalinterface.connector.IRequestHandler

trait IMxRuntime {
  def addRequestHandler(path: String, handler: IRequestHandler): Unit
}

class IMxRuntimeRequest(request: HttpServletRequest) {
  def getHttpServletRequest(): HttpServletRequest = request
  /** The path below the root, with its leading slash. */
  def getResourcePath(): String = getHttpServletRequest.getRequestURI
  def getParameter(name: String): String = getHttpServletRequest.getParameter(name)
  def getHeader(name: String): String = getHttpServletRequest.getHeader(name)
  def getInputStream: InputStream = getHttpServletRequest.getInputStream
  def getMethod: String = getHttpServletRequest.getMethod
  def getRemoteAddr: String = getHttpServletRequest.getRemoteAddr
  /** The request's body as text, read from the input stream (what is left of it). */
  def getRequestString: String =
    new String(getInputStream.readAllBytes(), Option(request.getCharacterEncoding).getOrElse("UTF-8"))
}

class IMxRuntimeResponse(val getHttpServletResponse: HttpServletResponse) {
  def setStatus(status: Int): Unit = getHttpServletResponse.setStatus(status)
  def setStatus(status: Int, reasonPhrase: String): Unit =
    getHttpServletResponse.setStatus(status, reasonPhrase)
  def setContentType(contentType: String): Unit = getHttpServletResponse.setContentType(contentType)
  def setCharacterEncoding(encoding: String): Unit = getHttpServletResponse.setCharacterEncoding(encoding)
  def addHeader(name: String, value: String): Unit = getHttpServletResponse.addHeader(name, value)
  def setHeader(name: String, value: String): Unit = getHttpServletResponse.setHeader(name, value)
  def getOutputStream: OutputStream = getHttpServletResponse.getOutputStream
  def getWriter: java.io.PrintWriter = getHttpServletResponse.getWriter
  def sendError(status: Int): Unit = getHttpServletResponse.sendError(status)
}

/** An admin action's failure; code is the result code that the admin API answers. */
class AdminException(message: String, val code: Int, cause: Throwable) extends Exception(message, cause) {
  def this(message: String, code: Int) = this(message, code, null)
  def this(message: String, cause: Throwable) = this(message, 1, cause)
  def this(message: String) = this(message, 1, null)
}

/** An admin action, called by the name it sets with JSON parameters; it answers a JSON object. */
abstract class AdminAction {
  private var actionName: String = _
  def setName(name: String): Unit = actionName = name
  def name: String = actionName
  @throws[AdminException]
  def execute(params: org.json.JSONObject): org.json.JSONObject
}

trait IAppContainer {
  def registerAdminAction(action: AdminAction): Unit
}

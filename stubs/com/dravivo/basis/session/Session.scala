// Host stand-in: a session of a user, or of nobody for the system (see README, "Host stand-in").
package com.dravivo.basis.session

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.InternalCore
import com.dravivo.systemwideinterfaces.core.{IDravivoObject, ISession, IUser}

import scala.jdk.CollectionConverters._

class Session(core: InternalCore, val user: Option[IDravivoObject], val getUserName: String, roles: Seq[String]) extends ISession {
  /** The id the session cookie holds. */
  val id: String = java.util.UUID.randomUUID().toString
  def getUserRolesNames: java.util.Set[String] = roles.toSet.asJava
  def createContext(): Context = new Context(core, this, false)
  def getUser: IUser = new IUser { def getName: String = getUserName }
  def destroy(): Unit = core.logout(this)
}

object Session {
  /** The name of the cookie that holds the id of a logged-in user's session. */
  val Cookie = "SESSIONID"
}

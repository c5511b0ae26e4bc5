// Host stand-in: a System.User object with its login state, and the sessions of the system and of
// a user (see README, "Host stand-in").
package com.dravivo.basis.session

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.LocalComponent
import com.dravivo.core.CoreException
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject, IUser}

import scala.jdk.CollectionConverters._

class User(component: LocalComponent, context: IContext, dravivoObject: IDravivoObject) extends IUser {
  /** The user of this name, or a User without object when there is none. */
  def this(component: LocalComponent, context: IContext, name: String) =
    this(component, context, component.core.store.all("System.User").find(_.getValue(context, "Name") == name).orNull)

  private def flag(name: String): Boolean = dravivoObject.getValue(context, name) == java.lang.Boolean.TRUE

  def getDravivoObject: IDravivoObject = dravivoObject
  def getName: String = dravivoObject.getValue(context, "Name").asInstanceOf[String]
  def isWebserviceUser: Boolean = flag("WebServiceUser")
  def isActive: Boolean = flag("Active")
  def isBlocked: Boolean = flag("Blocked")
  def setBlocked(blocked: Boolean): Unit = dravivoObject.setValue(context, "Blocked", java.lang.Boolean.valueOf(blocked))
  def getFailedLogins: Int = Option(dravivoObject.getValue(context, "FailedLogins")).fold(0)(_.asInstanceOf[Integer].intValue)
  def setFailedLogins(n: Int): Unit = dravivoObject.setValue(context, "FailedLogins", Integer.valueOf(n))
  def getUserRoleNames: java.util.Collection[String] =
    component.core.store.byPath(dravivoObject, "System.UserRoles").map(_.getValue(context, "Name").toString).asJava
  /** The stand-in has one language, so there is nothing to fix. */
  def fixLanguage(): Unit = ()
  def updateLastLogin(): Unit = dravivoObject.setValue(context, "LastLogin", new java.util.Date())
  @throws[CoreException]
  def commit(): Unit = component.core.commit(context, dravivoObject)
}

class SystemSession(component: LocalComponent) extends AutoCloseable {
  def createContext(): Context = component.core.createSystemContext()
  def close(): Unit = ()
}

object SessionFactory {
  def createSystemSession(component: LocalComponent): SystemSession = new SystemSession(component)

  def createUserSession(component: LocalComponent, user: User): Session = component.core.openSession(user.getDravivoObject)
}

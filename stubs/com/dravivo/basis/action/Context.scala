// Host stand-in: contexts with their session and transactions (see README, "Host stand-in").
package com.dravivo.basis.action

import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.session.Session
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject, ISession}
import com.dravivo.basis.objectmanagement.DravivoObject

import scala.collection.concurrent.TrieMap

class Context(val core: InternalCore, session: Session, sudo: Boolean) extends IContext {
  private var snapshots: List[TrieMap[Long, DravivoObject]] = Nil
  private val dataValidationList = new java.util.ArrayList[com.dravivo.core.objectmanagement.DataValidationInfo]()

  def getSession: ISession = session
  def isSudo: Boolean = sudo
  def createSudoClone: Context = new Context(core, session, true)
  def getSudoContext: Context = createSudoClone
  def getDataValidationList: java.util.List[com.dravivo.core.objectmanagement.DataValidationInfo] = dataValidationList
  def getCurrentUserObjectOpt: Option[IDravivoObject] = Option(session).flatMap(_.user)

  /** A transaction keeps a snapshot of the committed objects; a rollback returns to it. */
  def startTransaction(): Unit = synchronized { snapshots ::= core.store.snapshot() }
  def endTransaction(): Unit = synchronized { snapshots = snapshots.drop(1) }
  def rollbackTransAction(): Unit = synchronized {
    snapshots match {
      case s :: rest => core.store.restore(s); snapshots = rest
      case Nil =>
    }
  }
}

object user {
  implicit def toContext(context: IContext): Context = context.asInstanceOf[Context]
}

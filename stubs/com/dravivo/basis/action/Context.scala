// Host stand-in: contexts with their session and transactions (see README, "Host stand-in").
package com.dravivo.basis.action

import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.session.Session
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject, ISession}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject, ISession}
import com.dravivo.basis.objectmanagement.DravivoObject
import com.dravivo.basis.objectmanagement.member.{MemberValueViolation, UpdateFailureInfo, Violation}
import com.dravivo.core.objectmanagement.DataValidationInfo
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.AssociationType

import scala.collection.concurrent.TrieMap

class Context(val core: InternalCore, session: Session, sudo: Boolean) extends IContext {
  private var snapshots: List[TrieMap[Long, DravivoObject]] = Nil
  private val dataValidationList = new java.util.ArrayList[com.dravivo.core.objectmanagement.DataValidationInfo]()

  def getSession: ISession = session
  def isSudo: Boolean = sudo
  def createSudoClone: Context = new Context(core, session, true)
  private var runtimeRequest: Option[IMxRuntimeRequest] = None
  private var runtimeResponse: Option[IMxRuntimeResponse] = None
  def setRuntimeRequest(request: IMxRuntimeRequest): Unit = runtimeRequest = Option(request)
  def setRuntimeResponse(response: IMxRuntimeResponse): Unit = runtimeResponse = Option(response)
  def getRuntimeRequest: Option[IMxRuntimeRequest] = runtimeRequest
  def getRuntimeResponse: Option[IMxRuntimeResponse] = runtimeResponse

  def getSudoContext: Context = createSudoClone
  def getDataValidationList: java.util.List[com.dravivo.core.objectmanagement.DataValidationInfo] = dataValidationList
  def getCurrentUserObjectOpt: Option[IDravivoObject] = Option(session).flatMap(_.user)

  /** The objects this context changed; the client refreshes them. */
  object internalState {
    private val changedObjects = TrieMap.empty[IDravivoObject, Unit]
    def onChange(o: IDravivoObject): Unit = changedObjects.put(o, ())
    def changed: Set[IDravivoObject] = changedObjects.keySet.toSet
  }

  /** Objects saved elsewhere (an external entity's data source): the store holds them as committed. */
  def markAsCommitted(ids: List[IDravivoIdentifier]): Unit =
    ids.flatMap(i => Option(i.getObject).orElse(pending(i))).foreach {
      case o: DravivoObject => core.store.materialize(o)
      case _ =>
    }

  /** Objects deleted elsewhere: the store drops them. */
  def markAsDeleted(ids: Seq[IDravivoIdentifier]): Unit = ids.foreach(i => core.store.get(i.toLong).foreach(core.store.delete))

  private val created = TrieMap.empty[Long, IDravivoObject]
  /** Objects made in this context and not yet committed. */
  def pending(id: IDravivoIdentifier): Option[IDravivoObject] = created.get(id.toLong)
  def onCreate(o: IDravivoObject): Unit = created.put(o.getId.toLong, o)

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

  object DeleteAction {
    /** Only a user with a session, or the system, may delete. */
    def validateSecurity(core: InternalCore, context: IContext, o: DravivoObject): Unit =
      if (context.getSession == null && !context.isSudo)
        throw new SecurityException(s"No access to delete ${o.getType}")
  }

  /**
   * Changes members of an object from their values as text: attributes are parsed by their data
   * type (a date also from epoch milliseconds), a reference from an object id, a reference set from
   * ids separated by commas. Values that do not parse are collected and thrown as UpdateFailureInfo.
   */
  trait Changer {
    def component: com.dravivo.basis.component.LocalComponent

    val logger: ILogNode

    def changeMembers(context: IContext, o: DravivoObject, changes: List[(String, () => String)],
                      forceUpdateSystemAttributes: Boolean, forceStrict: Boolean): Unit = {
      val core = component.core
      val violations: List[Violation] = changes.flatMap { case (name, value) =>
        val text = value()
        scala.util.Try {
          val parsed: AnyRef = Option(o.getMetaObject.getMetaPrimitive(name)) match {
            case Some(_) if text == null => null
            case Some(p) =>
              val dataType = core.createDataType(o.getType, name)
              if (dataType.getType == DataTypeEnum.Datetime && text.forall(_.isDigit)) new java.util.Date(text.toLong)
              else dataType.parseValueFromString(text)
            case None => o.association(name).map(_.getType) match {
              case Some(AssociationType.REFERENCESET) =>
                val ids = Option(text).toSeq.flatMap(_.split(',')).filter(_.nonEmpty).map(id => core.createDravivoIdentifier(id.trim.toLong))
                new java.util.ArrayList[AnyRef](scala.jdk.CollectionConverters.SeqHasAsJava(ids).asJava)
              case _ => Option(text).map(id => core.createDravivoIdentifier(id.toLong)).orNull
            }
          }
          o.setValue(context, name, parsed)
        }.failed.toOption.map(e => MemberValueViolation(o.getMetaObject.getMetaPrimitive(name), s"Invalid value '$text': ${e.getMessage}"))
      }
      if (violations.nonEmpty) throw new UpdateFailureInfo(violations)
    }
  }
}

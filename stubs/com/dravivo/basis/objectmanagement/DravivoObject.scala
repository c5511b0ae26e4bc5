// Host stand-in: objects, their members and identifiers, and the in-memory object store
// (see README, "Host stand-in").
package com.dravivo.basis.objectmanagement

import java.util.Date
import java.util.concurrent.atomic.AtomicLong

import com.dravivo.systemwideinterfaces.core.IDravivoObject.ObjectState
import com.dravivo.systemwideinterfaces.core.meta.{IMetaAssociation, IMetaObject}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject, IDravivoObjectMember}

import com.dravivo.core.objectmanagement.DravivoObjectMember
import com.dravivo.core.objectmanagement.member.{DravivoObjectReference, DravivoObjectReferenceSet}

import scala.collection.concurrent.TrieMap
import scala.jdk.CollectionConverters._

class DravivoIdentifier(guid: Long, entity: String, store: ObjectStore) extends IDravivoIdentifier {
  def this(guid: Long, entity: String) = this(guid, entity, null)
  def toLong: Long = guid
  def getEntityId: Long = if (entity == null) 0 else 1
  def getObjectType: String = entity
  def getObject: IDravivoObject = if (store == null) null else store.get(guid).orNull
  override def equals(o: Any): Boolean = o match { case i: IDravivoIdentifier => i.toLong == guid case _ => false }
  override def hashCode: Int = java.lang.Long.hashCode(guid)
  override def toString: String = s"ID_$guid"
}

class Member(getName: String, owner: DravivoObject) extends DravivoObjectMember(getName, owner)

class DravivoObject(val getMetaObject: IMetaObject, id: DravivoIdentifier) extends IDravivoObject {
  private val values = TrieMap.empty[String, AnyRef]
  private val changed = TrieMap.empty[String, Unit]
  private var state = ObjectState.INSTANTIATED
  private var changedDate = new Date()

  def getId: IDravivoIdentifier = id
  def getType: String = getMetaObject.getName

  private def key(member: String): String =
    if (getMetaObject.getMetaPrimitive(member) != null && !member.contains('.')) member
    else if (getMetaObject.getMetaPrimitive(member) != null) member.split('.').last else member

  private def check(member: String): Unit =
    if (getMetaObject.getMetaPrimitive(member) == null && association(member).isEmpty)
      throw new IllegalArgumentException(s"No member '$member' in entity '$getType'")

  def association(member: String): Option[IMetaAssociation] = Option(getMetaObject.getMetaAssociationParent(member))

  def getValue(context: IContext, member: String): AnyRef = {
    check(member)
    values.get(key(member)).orNull match {
      case null if association(member).exists(_.getType == IMetaAssociation.AssociationType.REFERENCESET) =>
        new java.util.ArrayList[IDravivoIdentifier]()
      case v => v
    }
  }

  def setValue(context: IContext, member: String, value: AnyRef): Unit = {
    check(member)
    val v = value match {
      case o: IDravivoObject => o.getId
      case l: java.util.Collection[_] => new java.util.ArrayList[AnyRef](l.asScala.toSeq.map[AnyRef] {
        case o: IDravivoObject => o.getId
        case other => other.asInstanceOf[AnyRef]
      }.asJava)
      case other => other
    }
    if (v == null) values.remove(key(member)) else values.put(key(member), v)
    changed.put(key(member), ())
    changedDate = new Date()
  }

  def getMember(context: IContext, member: String): DravivoObjectMember = {
    check(member)
    association(member) match {
      case Some(a) if a.getType == IMetaAssociation.AssociationType.REFERENCESET => new DravivoObjectReferenceSet(key(member), this, a.getChild.getName)
      case Some(a) => new DravivoObjectReference(key(member), this, a.getChild.getName)
      case None => new Member(key(member), this)
    }
  }
  /** The members by name: the attributes and the associations that this object's entity owns. */
  def getMembers(context: IContext): java.util.Map[String, DravivoObjectMember] =
    (getMetaObject.getMetaPrimitives.asScala.map(_.getName) ++ getMetaObject.getMetaAssociationsParent.asScala.map(_.getName))
      .map(n => n -> getMember(context, n)).toMap.asJava
  def getChangedMembers(context: IContext): java.util.Collection[Member] = changed.keys.map(new Member(_, this)).toSeq.asJava
  def getChangedDate(context: IContext): Date = changedDate
  def isNew: Boolean = state == ObjectState.INSTANTIATED
  def getState: ObjectState = state
  def setState(s: ObjectState): Unit = state = s
  def setInitialState(): Unit = { state = ObjectState.NORMAL; changed.clear() }
  override def toString: String = s"$getType($id)"
}

/** The committed objects, by id; a transaction can be rolled back to a snapshot. */
class ObjectStore(val meta: MetaModel) {
  private var objects = TrieMap.empty[Long, DravivoObject]
  private val ids = new AtomicLong(0)

  def create(entity: String): DravivoObject = {
    val meta = this.meta.entity(entity)
    new DravivoObject(meta, new DravivoIdentifier(ids.incrementAndGet(), entity, this))
  }

  def commit(o: DravivoObject): Unit = synchronized { o.setInitialState(); objects.put(o.getId.toLong, o) }

  def delete(o: IDravivoObject): Unit = synchronized {
    objects.remove(o.getId.toLong)
    o match { case d: DravivoObject => d.setState(ObjectState.DELETED) case _ => }
  }

  def get(id: Long): Option[DravivoObject] = objects.get(id)

  def all(entity: String): Seq[DravivoObject] =
    objects.values.filter(_.getMetaObject.isSubClassOf(entity)).toSeq.sortBy(_.getId.toLong)

  def snapshot(): TrieMap[Long, DravivoObject] = objects.snapshot()

  def restore(snapshot: TrieMap[Long, DravivoObject]): Unit = synchronized { objects = snapshot }

  /** The objects that an association links to `o`, from whichever side `o` stands on. */
  def byPath(o: IDravivoObject, association: String): Seq[IDravivoObject] = {
    val a = meta.associations.getOrElse(association, throw new IllegalArgumentException(s"Unknown association '$association'"))
    if (o.getMetaObject.isSubClassOf(a.getParent.getName)) o.getValue(null, association) match {
      case null => Nil
      case id: IDravivoIdentifier => get(id.toLong).toSeq
      case l: java.util.List[_] => l.asScala.toSeq.flatMap(i => get(i.asInstanceOf[IDravivoIdentifier].toLong))
    }
    else all(a.getParent.getName).filter(p => p.getValue(null, association) match {
      case id: IDravivoIdentifier => id == o.getId
      case l: java.util.List[_] => l.contains(o.getId)
      case _ => false
    })
  }
}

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

class DravivoIdentifier(guid: Long, entity: String, val store: ObjectStore) extends IDravivoIdentifier {
  def this(guid: Long, entity: String) = this(guid, entity, null)
  def toLong: Long = guid
  def getEntityId: Long = if (entity == null) 0 else 1
  def getObjectType: String = entity
  def getObject: IDravivoObject = if (store == null) null else store.get(guid).orNull
  override def equals(o: Any): Boolean = o match { case i: IDravivoIdentifier => i.toLong == guid case _ => false }
  override def hashCode: Int = java.lang.Long.hashCode(guid)
  override def toString: String = s"ID_$guid"
}

class Member(name: String, owner: DravivoObject) extends DravivoObjectMember[AnyRef](name, owner)

class DravivoObject(val getMetaObject: IMetaObject, id: DravivoIdentifier) extends IDravivoObject {
  private val values = TrieMap.empty[String, AnyRef]
  private var original = Map.empty[String, AnyRef]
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

  def component: com.dravivo.basis.component.LocalComponent = id.store.component

  /** A reference or reference set member for an association, a factory's member for a primitive it makes, else a plain one. */
  private def member(name: String): IDravivoObjectMember[_] = association(name) match {
    case Some(a) if a.getType == IMetaAssociation.AssociationType.REFERENCESET => new ReferenceSetMember(name, a.getChild.getName, this)
    case Some(a) => new ReferenceMember(name, a.getChild.getName, this)
    case None =>
      val p = getMetaObject.getMetaPrimitive(name)
      Option(id.store).flatMap(_.memberFactories.iterator.filter(_.primitiveType == p.getType).map(_.createMember)
        .collectFirst { case f if f.isDefinedAt(p) => f(p) })
        .map { case m: DravivoObjectMemberImpl[_] => m.bind(this) case m => m }
        .getOrElse(com.dravivo.core.objectmanagement.member.TypedMember.of(this, key(name)))
  }

  def getMember(context: IContext, member: String): IDravivoObjectMember[_] = { check(member); this.member(member) }
  /** The members by name: the attributes and the associations that this object's entity owns. */
  def getMembers(context: IContext): java.util.Map[String, IDravivoObjectMember[_]] =
    (getMetaObject.getMetaPrimitives.asScala.map(_.getName) ++ getMetaObject.getMetaAssociationsParent.asScala.map(_.getName))
      .map(n => n -> member(n)).toMap.asJava
  def getChangedMembers(context: IContext): java.util.Collection[IDravivoObjectMember[_]] = changed.keys.map(member).toSeq.asJava
  def originalValue(member: String): AnyRef = original.getOrElse(key(member), null)
  def getChangedDate(context: IContext): Date = changedDate
  def isNew: Boolean = state == ObjectState.INSTANTIATED
  def getState: ObjectState = state
  def setState(s: ObjectState): Unit = state = s
  def setInitialState(): Unit = { state = ObjectState.NORMAL; changed.clear(); original = values.toMap }
  override def toString: String = s"$getType($id)"
}

class ReferenceMember(name: String, entity: String, owner: DravivoObject)
  extends DravivoObjectMember[IDravivoIdentifier](name, owner) with com.dravivo.core.objectmanagement.member.DravivoObjectReference {
  def referenceType(): String = entity
  override def getValue(context: IContext): IDravivoIdentifier = owner.getValue(context, getName).asInstanceOf[IDravivoIdentifier]
  override def parseValueToString(context: IContext): String = String.valueOf(getValue(context))
}

class ReferenceSetMember(name: String, entity: String, owner: DravivoObject)
  extends DravivoObjectMember[java.util.List[IDravivoIdentifier]](name, owner) with com.dravivo.core.objectmanagement.member.DravivoObjectReferenceSetExt {
  override def parseValueToString(context: IContext): String = String.valueOf(getValue(context))
  import com.dravivo.core.objectmanagement.member.DravivoObjectReferenceSetExt._
  def referenceType(): String = entity
  private def ids(v: AnyRef): Seq[IDravivoIdentifier] = v match {
    case l: java.util.List[_] => l.asScala.toSeq.map(_.asInstanceOf[IDravivoIdentifier])
    case _ => Nil
  }
  override def getValue(context: IContext): java.util.List[IDravivoIdentifier] = ids(owner.getValue(context, getName)).asJava
  def addValue(context: IContext, id: IDravivoIdentifier): Unit = owner.setValue(context, getName, (ids(owner.getValue(context, getName)) :+ id).asJava)
  def changes(): Changes = {
    val now = ids(owner.getValue(null, getName))
    if (owner.isNew) new NewValues(now)
    else { val before = ids(owner.originalValue(name)); new Differences(now.filterNot(before.contains), before.filterNot(now.contains)) }
  }
}

/** The committed objects, by id; a transaction can be rolled back to a snapshot. */
class ObjectStore(val meta: MetaModel) {
  private var objects = TrieMap.empty[Long, DravivoObject]
  @volatile var component: com.dravivo.basis.component.LocalComponent = _
  @volatile var memberFactories: Seq[com.dravivo.basis.objectmanagement.meta.metamodel.ObjectMemberFactory] = Nil

  def create(entity: String): DravivoObject = {
    new DravivoObject(meta.entity(entity), new DravivoIdentifier(ObjectStore.nextId(), entity, this))
  }

  /** An object of an external entity as its data source gave it, under the id its remote key maps to. */
  def materialize(entity: String, id: Long, values: Map[String, AnyRef]): DravivoObject = synchronized {
    val o = new DravivoObject(meta.entity(entity), new DravivoIdentifier(id, entity, this))
    values.foreach { case (k, v) => o.setValue(null, k, v) }
    o.setInitialState()
    objects.put(id, o)
    o
  }

  def commit(o: DravivoObject): Unit = synchronized { o.setInitialState(); objects.put(o.getId.toLong, o) }

  def delete(o: IDravivoObject): Unit = synchronized {
    objects.remove(o.getId.toLong)
    o match { case d: DravivoObject => d.setState(ObjectState.DELETED) case _ => }
  }

  def get(id: Long): Option[DravivoObject] = objects.get(id)

  /** Holds an object as committed without its own commit (saved by its data source). */
  def materialize(o: DravivoObject): Unit = synchronized { objects.put(o.getId.toLong, o) }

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

object ObjectStore {
  private val ids = new AtomicLong(0)

  /** Object ids are unique in the process, so a remote key mapping can hand them out too. */
  def nextId(): Long = ids.incrementAndGet()
}

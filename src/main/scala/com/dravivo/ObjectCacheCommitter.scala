package com.dravivo

import com.dravivo.basis.component.LocalComponent
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

import scala.jdk.CollectionConverters._

/**
  * Caches objects (members and associations) until a certain amount of objects has been gathered,
  * after which they will be committed and removed from the cache
  *
  * @param component the runtime component
  * @param context the context in which to execute
  * @param node the node for logging
  */
class ObjectCacheCommitter(component: LocalComponent,
                           context: IContext,
                           node: ILogNode) {

  // The object cache of the component
  val objectCache = component.mxObjectCache()
  // The limit when to commit
  val limit = 100
  // Associations that can be committed
  var associations = scala.collection.mutable.Map[String, List[IDravivoObject]]()
  // Members that can be committed
  var members = scala.collection.mutable.Map[String, List[IDravivoObject]]()

  /**
    * Commits all remaining objects, associations first, then members
    */
  def commitAll(): Unit = {
    // First associations
    associations.values.foreach(commitObjects)
    // Then members
    members.values.foreach(commitObjects)
  }

  /**
    * Commits the given objects without events
    * @param list the objects to commit
    */
  def commitObjects(list: List[IDravivoObject]): java.util.List[IDravivoObject] = {
    component.core.commitWithoutEvents(context, list.asJava)
    list.asJava
  }

  /**
    * If the limit is exceeded for the given key, commits its objects and removes them from the cache.
    *
    * @param key a unique identifier separating the cache per use-case
    */
  def flushIfOverLimit(key: String): Unit = {
    // Flushing starts only once a key holds more than the limit, so 101 objects trigger a commit
    // but 100 do not. For one key, associations are flushed before members.
    if (associations.contains(key) && associations(key).size > limit) {
      // The key is removed before its objects are committed, so later adds start a new list. If
      // the commit throws, commitAll will not commit these objects again.
      val association = associations.remove(key)
      commitObjects(association.get)
    }
    if (members.contains(key) && members(key).size > limit) {
      val member = members.remove(key)
      commitObjects(member.get)
    }
  }

  def addAssociation(key: String, obj: IDravivoObject): Unit = {
    addToMap(associations, key, obj)
  }

  def addMember(key: String, obj: IDravivoObject): Unit = {
    addToMap(members, key, obj)
  }

  /**
   * Gives an empty list when the key has never been added or was just flushed.
   */
  def getAssociationList(key: String): java.util.List[IDravivoObject] = {
    associations.getOrElse(key, List.empty).asJava
  }

  def getMemberList(key: String): java.util.List[IDravivoObject] = {
    members.getOrElse(key, List.empty).asJava
  }

  private def addToMap(map: scala.collection.mutable.Map[String, List[IDravivoObject]],
                       key: String,
                       obj: IDravivoObject): Unit = {
    // New objects are put at the front, so each list holds the newest object first and is
    // committed in reverse order of adding.
    val orElse: List[IDravivoObject] = map.get(key).map(list => obj :: list).getOrElse(List(obj))
    map += (key -> orElse)
  }
}

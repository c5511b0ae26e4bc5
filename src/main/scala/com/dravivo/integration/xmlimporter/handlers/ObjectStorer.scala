/*
 * Buffers created and changed objects per XML path and stores them in batches through
 * commitWithoutEvents. Objects go in through addToCreatedObjects and addToChangedObjects.
 * possiblyCommitBatches flushes one path's list once it grows past batchSize, and commitBatches
 * stores every list still held in both maps.
 */
package com.dravivo.integration.xmlimporter.handlers

import com.dravivo.basis.component.LocalComponent
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

import scala.jdk.CollectionConverters._

class ObjectStorer(
    component: LocalComponent,
    context: IContext,
    logger: ILogNode) {

  val cache = component.mxObjectCache();
  /**
   * A path's list is flushed only when it holds more than this, so at 101 objects.
   */
  val batchSize = 100;
  var createdObjectsByPath = collection.mutable.Map[String, List[IDravivoObject]]()
  var changedObjectsByPath = collection.mutable.Map[String, List[IDravivoObject]]()

  def commitBatches: Unit = {
    createdObjectsByPath.values.foreach { storeInDatabase }
    changedObjectsByPath.values.foreach { storeInDatabase }
  }

  private def storeInDatabase(mxObjects: List[IDravivoObject]) =
    component.core.commitWithoutEvents(context, mxObjects.asJava)

  /**
   * Only the given path is checked. A flushed list is removed from its map, so its objects no
   * longer appear in getCreatedObjects or getChangedObjects.
   */
  def possiblyCommitBatches(xmlPath: String) = {
    if (createdObjectsByPath.contains(xmlPath)
      && createdObjectsByPath(xmlPath).size > batchSize) {
      storeInDatabase(createdObjectsByPath.remove(xmlPath).get)
    }
    if (changedObjectsByPath.contains(xmlPath)
      && changedObjectsByPath(xmlPath).size > batchSize) {
      storeInDatabase(changedObjectsByPath.remove(xmlPath).get)
    }
  }

  def addToCreatedObjects(xmlPath: String, mxObject: IDravivoObject) = {
    addToObjects(createdObjectsByPath, xmlPath, mxObject)
  }

  def addToChangedObjects(xmlPath: String, mxObject: IDravivoObject) = {
    addToObjects(changedObjectsByPath, xmlPath, mxObject)
  }

  /**
   * Unknown or flushed paths yield an empty list.
   */
  def getCreatedObjects(xmlPath: String): java.util.List[IDravivoObject] = createdObjectsByPath.getOrElse(xmlPath, List.empty).asJava
  def getChangedObjects(xmlPath: String): java.util.List[IDravivoObject] =  changedObjectsByPath.getOrElse(xmlPath, List.empty).asJava

  private def addToObjects(objectsByPath: collection.mutable.Map[String, List[IDravivoObject]], xmlPath: String, mxObject: IDravivoObject): Unit = {
    val objectsForPath = objectsByPath.get(xmlPath)
    // New objects are prepended, so lists run newest first: adding A then B gives List(B, A).
    val newObjectsForPath = objectsForPath.map( mxObject :: _ ).getOrElse( List( mxObject ) )
    objectsByPath += xmlPath -> newObjectsForPath
  }
}

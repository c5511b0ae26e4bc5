/*
 * Collects objects under string keys in two groups, primary and secondary, and commits them
 * without events through the component core. Callers add objects with addPrimary or addSecondary.
 * They may call flushKey to commit a key's list early once it grows past the batch size. commitAll
 * commits every list, primaries before secondaries.
 */
package com.dravivo

import com.dravivo.basis.component.LocalComponent
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

import scala.jdk.CollectionConverters._

class ObjectCommitBuffer(private val component: LocalComponent,
                                            private val context: IContext,
                                            node: ILogNode) {
	val cache = component.mxObjectCache()
	val batchSize = 100
	var primaryObjects = scala.collection.mutable.Map[String,List[IDravivoObject]]()
	var secondaryObjects = scala.collection.mutable.Map[String,List[IDravivoObject]]()

  def commitAll(): Unit = {
	  primaryObjects.foreach(entry => commitBatch(entry._2))
		secondaryObjects.foreach(entry => commitBatch(entry._2))
  }

  def commitBatch(objects: List[IDravivoObject]) =
		component.core.commitWithoutEvents(context, objects.asJava)

	def flushKey(key: String): Unit = {
	  // With batchSize 100, a list of 100 objects stays buffered and a list of 101 is committed.
	  // remove also drops the key, so later adds start a fresh list.
	  if (primaryObjects.contains(key) && primaryObjects(key).size > batchSize)
			commitBatch(primaryObjects.remove(key).get)
	  if (secondaryObjects.contains(key) && secondaryObjects(key).size > batchSize)
			commitBatch(secondaryObjects.remove(key).get)
	}

	def addPrimary(key: String, value: IDravivoObject): Unit =
		addToMap(primaryObjects, key, value)

	def addSecondary(key: String, value: IDravivoObject): Unit =
		addToMap(secondaryObjects, key, value)

  def getPrimaryList(key: String) = primaryObjects.getOrElse(key, List()).asJava
  def getSecondaryList(key: String) = secondaryObjects.getOrElse(key, List()).asJava

	private def addToMap(map: scala.collection.mutable.Map[String,List[IDravivoObject]],
	                     key: String, value: IDravivoObject): Unit = {
    val listOption = map.get(key)

    listOption match {
	    case None => map += (key -> List(value))
	    // Prepending means each list holds the most recently added object first.
	    case Some(list) => map += (key -> (value :: list))
    }
	}
}

package com.dravivo.integration
package model

import java.util

import com.dravivo.systemwideinterfaces.core.IDravivoObject

import scala.jdk.CollectionConverters._

/**
  * A list of Dravivo objects.
  */
case class ListValue(dravivoObjects: List[IDravivoObject])
    extends DravivoValue
    with Iterable[IDravivoObject] {
  /**
   * Copies into a mutable ArrayList, so Java callers can modify it without affecting
   * dravivoObjects.
   */
  override def asJava: AnyRef = new util.ArrayList[IDravivoObject](dravivoObjects.asJava)

  override def foreach[U](f: IDravivoObject => U): Unit = dravivoObjects.foreach(f)

  override def iterator: Iterator[IDravivoObject] = dravivoObjects.iterator
}

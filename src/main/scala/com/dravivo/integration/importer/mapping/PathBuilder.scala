/*
 * Keeps a stack of path names; toString joins them root first with '|' and lowercases the result
 * when case-insensitive.
 */
package com.dravivo.integration.importer.mapping

import java.util.Locale

import scala.collection.mutable.Stack

class PathBuilder(isCaseSensitive: Boolean = true) {

  private val pathElements = new Stack[String]

  def length: Int = pathElements.size

  /**
   * Popping an empty builder does nothing.
   */
  def pop(): Unit = if (pathElements.nonEmpty) {
    pathElements.pop()
  }

  def push(item: String): PathBuilder = {
    pathElements.push(item)

    this
  }

  override def toString(): String = {
    val result = pathElements.reverse.mkString("|")

    if (isCaseSensitive) result else result.toLowerCase(Locale.ENGLISH)
  }
}

/*
 * Parses strings such as "a:b" into a namespace and local name and renders them back; apply and
 * unapply share one split, so construction and pattern matching agree.
 */
package com.dravivo.integration.model

import com.dravivo.integration.util.StringUtil._

/**
  * Qualified name made of an optional namespace and a local name,
  * separated by namespaceSeparator.
  */
object QName {
  def empty = new QName(None, "")

  val namespaceSeparator = ':'

  def apply(qualifiedName: String): QName = {
    // A second part from splitOnLast makes the first part the namespace; otherwise the whole
    // string is the local name.
    qualifiedName.splitOnLast(namespaceSeparator) match {
      case (namespace, Some(localName)) => QName(Some(namespace), localName)
      case (localName, None) => QName(None, localName)
    }
  }

  /**
   * Always returns Some, so matching a string never fails.
   */
  def unapply(qualifiedName: String): Option[(Option[String], String)] = {
    qualifiedName.splitOnLast(namespaceSeparator) match {
      case (namespace, Some(localName)) => Some(Some(namespace) -> localName)
      case (localName, None) => Some(None -> localName)
    }
  }
}

case class QName(namespace: Option[String], localName: String) {
  import QName._

  /**
   * Some("") as namespace still counts as non-empty.
   */
  def isEmpty: Boolean = namespace.isEmpty && localName.isNullOrEmpty

  /**
   * Example: QName(Some("a"), "b") renders as "a:b".
   */
  def mkString: String = namespace match {
    case Some(ns) => s"$ns$namespaceSeparator$localName"
    case None => localName
  }
}

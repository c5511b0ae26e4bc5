/*
 * Turns a location in a nested structure into one delimited string of steps of qualified names,
 * and parses such strings back into a Path. Children are appended with add, while parentPath and
 * dropLeft trim the string and re-parse it through fromFullPath.
 */
package com.dravivo.integration.mapping

import com.dravivo.integration.model.QName
import com.dravivo.integration.util.StringUtil._

object Path {
  val stepSplitter: Char = '|'
  val typeSplitter: Char = '^'

  def apply(name: String, `type`: Option[QName], fullPath: String): Path =
    Path(QName(None, name), `type`, fullPath)

  def fromFullPath(fullPath: String): Path = {
    // Only the last step is parsed, so name and type describe the innermost element; the optional
    // type follows typeSplitter.
    val (elementName, elementType) = fullPath
      .splitTakeLast(stepSplitter)
      .splitTakeLast2(typeSplitter)
    Path(
      name = toQName(elementName),
      `type` = elementType.map(toQName),
      fullPath = fullPath)
  }

  private def toQName(encodedQualifiedName: String): QName = {
    // Without a namespace separator the single part becomes the local name and the namespace stays
    // None.
    val (namespace, localName) = encodedQualifiedName.splitOnLast(QName.namespaceSeparator)
    localName match {
      case Some(local) => QName(namespace = Some(namespace.pathDecode), local.pathDecode)
      case None => QName(namespace = None, namespace.pathDecode)
    }
  }
}

// Steps are separated by stepSplitter; the last step may carry its type after typeSplitter.
case class Path(name: QName = QName.empty, `type`: Option[QName] = None, fullPath: String = "") {

  def add(childName: String): Path = add(QName(None, childName), None)

  def add(childName: QName, childType: Option[QName]): Path = {
    def toPath(qName: QName) = qName match {
      // Namespace and local name are encoded separately, leaving the separator between them
      // literal for toQName to split on.
      case QName(Some(ns), localName) => ns.pathEncode + QName.namespaceSeparator + localName.pathEncode
      case QName(None, localName) => localName.pathEncode
    }

    val childNamePath = toPath(childName)
    val childTypePath = childType match {
      case Some(value) => "^" + toPath(value)
      case None => ""
    }
    // An empty fullPath marks the root, so the first child gets no leading stepSplitter.
    val currentFullPath = if (fullPath.isEmpty) "" else fullPath + Path.stepSplitter
    Path(childName, childType, currentFullPath + childNamePath + childTypePath)
  }

  def isEmpty: Boolean = name.isEmpty && `type`.isEmpty && fullPath.isNullOrEmpty

  def parentPath: Path =
    Path.fromFullPath(fullPath.removeAfterLast(Path.stepSplitter))

  /**
   * With only one step there is nothing left after dropping it, so an empty Path results.
   */
  def dropLeft: Path = fullPath.splitOnFirst(Path.stepSplitter)._2 match {
    case Some(path) =>
      Path.fromFullPath(path)
    case None =>
      Path()
  }

  /**
   * The iteration stops at the first empty path and is reversed, so the outermost ancestor comes
   * first and this path last.
   */
  def asVector: Vector[Path] = Iterator
    .iterate(this)(_.parentPath)
    .takeWhile(!_.isEmpty)
    .toVector
    .reverse
}

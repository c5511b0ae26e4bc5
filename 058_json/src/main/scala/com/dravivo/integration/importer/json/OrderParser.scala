/*
 * Reads JSON tokens one at a time from the tokenizer, builds a lazily evaluated tree of
 * containers, scalar values and nulls, and flattens it back into a token iterator. When isOrder is
 * set, each container's children are reordered: plain values and nulls whose paths are in
 * attributeList come first, and nested containers and other nulls go last, with source order kept
 * within each group. All nodes pull from one shared tokenizer, so streams must be forced in
 * document order. Nested containers are therefore read in full when reordered, while the root
 * emits its leading values lazily.
 */
package com.dravivo.integration.importer.json

import com.fasterxml.jackson.core.JsonToken
import com.dravivo.integration.importer.ImportParseException
import com.dravivo.integration.json.JsonPath

import scala.annotation.tailrec
import scala.collection.mutable

class OrderParser(jsonTokenizer: JsonTokenizer, attributeList: Vector[String] = Vector(), isOrder: Boolean = true) {

  private def nextToken(): TokenInfo = jsonTokenizer.next()

  private trait Tree {

    val name: String

    def consumeToken: Stream[TokenInfo]

    def reorder(canStream: Boolean = true): Tree

    val path: String
  }

  def getIterator: Iterator[TokenInfo] = {
    // Through the Tree type, reorder() defaults to canStream = true, so the root's plain values
    // can be emitted before its later siblings are read.
    val tree = if (isOrder) getTree.reorder() else getTree
    tree.consumeToken.toIterator
  }

  private def getTree: Tree = {
    val tokenInfo = nextToken()
    val token = tokenInfo.token
    if (token == JsonToken.START_OBJECT || token == JsonToken.START_ARRAY) {
      parseContainer("", tokenInfo)
    } else if (token == JsonToken.VALUE_NULL){
      NullNode("", tokenInfo)
    } else {
      throw new ImportParseException(s"Invalid JSON in import mapping, Expected '[', '{' or 'null' but found '${tokenInfo.token}'.", None)
    }
  }

  /**
   * A null token name becomes JsonPath.ObjectPathName. A non-empty path is joined to the name with
   * JsonPath.SeparatorPath, so path "a" and name "b" give "a", the separator, then "b".
   */
  private def pathName(currentPath: String, tokenInfo: TokenInfo): String = {
    val nextElem = tokenInfo.name match {
      case null => JsonPath.ObjectPathName
      case value => value
    }
    if (currentPath.isEmpty) {
      nextElem
    } else {
      currentPath + JsonPath.SeparatorPath + nextElem
    }
  }

  // Lazily builds the children of the container at the given path, up to its closing token.
  private def genParser(path: String): Stream[Tree] = {
    val tokenInfo = nextToken()
    tokenInfo.token match {
      // These tokens add no node. A value's path comes from its own tokenInfo.name.
      case JsonToken.NOT_AVAILABLE | JsonToken.FIELD_NAME =>
        genParser(path)
      case JsonToken.START_OBJECT | JsonToken.START_ARRAY =>
        // Building the head reads the child's first tokens now. This level's remaining tokens are
        // read only when the tail is forced, so the child must be consumed first.
        parseContainer(path, tokenInfo) #:: genParser(path)
      case JsonToken.VALUE_NULL =>
        NullNode(pathName(path, tokenInfo), tokenInfo) #:: genParser(path)
      case JsonToken.END_ARRAY | JsonToken.END_OBJECT =>
        // The source closing token is dropped here because ContainerNode emits a rebuilt one.
        Stream.Empty
      case _ =>
        AttributeNode(pathName(path, tokenInfo), tokenInfo) #:: genParser(path)
    }
  }

  private def parseContainer(path: String, tokenInfo: TokenInfo) = {
    val newPath = pathName(path, tokenInfo)
    val attributes = genParser(newPath)
    ContainerNode(attributes, newPath, tokenInfo)
  }

  // Containers and nulls not in the attribute list go to the end, everything else to the front.
  @tailrec
  private def vectorizeInOrder(input: Stream[Tree], acc: mutable.MutableList[Tree] = mutable.MutableList.empty): Vector[Tree] = {
    if (input.isEmpty) {
      // sortBy is stable, so the children [a value, b container, c unlisted null, d value] become
      // [a, d, b, c].
      acc.toVector.sortBy { case _: ContainerNode => 1; case node: NullNode if !attributeList.contains(node.path) => 1; case _ => 0 }
    } else {
      input.head match {
        case node:ContainerNode =>
          acc += node.reorder(false)
        case node:NullNode if !attributeList.contains(node.path) =>
          acc += node.reorder(false)
        case node =>
          acc += node.reorder(false)
      }
      // Walking the whole input forces every child, which reads the entire subtree from the
      // tokenizer.
      vectorizeInOrder(input.tail, acc)
    }
  }

  // Emits plain attributes first and collects containers and nulls not in the attribute list in remain.
  private def streamInOrder(input: Stream[Tree], canStream: Boolean, remain: Stream[Tree] = Stream.empty): Stream[Tree] = {
    if (input.isEmpty) {
      remain
    } else {
      input.head match {
        case node:ContainerNode =>
          val current = node.reorder(false)
          // reorder(false) vectorizes the child and so reads its whole subtree before the next
          // sibling. Appending to remain keeps deferred nodes in source order.
          streamInOrder(input.tail, canStream, remain #::: Stream(current))
        case node:NullNode if !attributeList.contains(node.path) =>
          streamInOrder(input.tail, canStream, remain #::: Stream(node))
        case node if canStream =>
          // The rest is a lazy tail, so this value is available before later siblings are parsed.
          node.reorder(false) #:: streamInOrder(input.tail, canStream, remain)
        case node =>
          node.reorder(false) +: streamInOrder(input.tail, canStream, remain)
      }
    }
  }

  private case class ContainerNode(value: Stream[Tree], path: String, tokenInfo: TokenInfo) extends Tree {
    val name: String = tokenInfo.name

    /**
     * Built from the opening token, keeping its name, so the output stays balanced.
     */
    private val closeToken = tokenInfo.token match {
      case JsonToken.START_ARRAY =>
        new TokenInfo(JsonToken.END_ARRAY, name, Some("]"))
      case _ =>
        new TokenInfo(JsonToken.END_OBJECT, name, Some("}"))
    }

    /**
     * Gives the open token, then every child's tokens depth-first, then the close token. The lazy
     * val memoizes them, so tokenizer input is read only once.
     */
    lazy val consumeToken: Stream[TokenInfo] = tokenInfo #:: {
      value.flatMap { tree =>
        tree.consumeToken
      } #::: {
        Stream(closeToken)
      }
    }

    /**
     * Only the root is reordered with canStream = true. Nested containers come through
     * vectorizeInOrder or streamInOrder with false.
     */
    def reorder(canStream: Boolean): Tree = {
      if (canStream) {
        new ContainerNode(streamInOrder(value, canStream = true), path, tokenInfo)
      } else {
        new ContainerNode(vectorizeInOrder(value).toStream, path, tokenInfo)
      }
    }
  }

  private case class AttributeNode(path: String, tokenInfo: TokenInfo) extends Tree {
    val name: String = tokenInfo.name
    lazy val consumeToken: Stream[TokenInfo] = Stream(tokenInfo)

    def reorder(canStream: Boolean): Tree = new AttributeNode(path, tokenInfo)
  }

  private case class NullNode(path: String, tokenInfo: TokenInfo) extends Tree {
    val name: String = tokenInfo.name
    lazy val consumeToken: Stream[TokenInfo] = Stream(tokenInfo)

    def reorder(canStream: Boolean): Tree = new NullNode(path, tokenInfo)
  }
}

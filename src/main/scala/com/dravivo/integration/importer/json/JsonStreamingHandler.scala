/*
 * Turns a stream of JSON tokens into startObject and endObject calls on a StreamingHandler, which
 * builds the imported objects. parse requires the root token to be an array, an object or null,
 * then walks nested containers recursively, then finishes and returns the results. If any mapping
 * element at any depth uses object handling other than CREATE, tokens are read through an
 * AttributeFirstJsonParser driven by a schema of the mapping. endElement turns the handler's limit
 * signal into LimitImportException, which JsonImporter catches.
 */
package com.dravivo.integration
package importer
package json

import com.fasterxml.jackson.core.JsonToken
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.mappings.ModelObjectHandlingEnum.CREATE
import com.dravivo.integration.model.mappings.ModelObjectMappingElement
import com.dravivo.integration.model.microflows.ModelContentType
import com.dravivo.integration.util.AutoCloseableUtil.using
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import com.dravivo.integration.mapping.Path

import java.io.InputStream
import scala.jdk.CollectionConverters._
import scala.collection.mutable

class JsonStreamingHandler(integration: InternalIntegration,
                           context: IContext,
                           logger: ILogNode,
                           parameter: ImportParameter) {

  import handlers.StreamingHandler

  private val streamingHandler = new StreamingHandler(integration, context, logger, parameter, ModelContentType.JSON)
  /**
   * Computed once per handler, so every parse call uses the same parser choice.
   */
  private val isAttributeFirst = getIsAttributeFirst(parameter.mapping.getRootMappingElements.asScala)

  def finish(): Unit = streamingHandler.finish()

  def getResults: List[IDravivoObject] = streamingHandler.getResults

  def parse(jsonStream: InputStream): List[IDravivoObject] = {
    using(new JsonParser(jsonStream)) { jsonParser =>
      val parser = if (isAttributeFirst) {
        val schema = JsonImportMappingSchema(parameter.mapping)
        new AttributeFirstJsonParser(jsonParser, schema)
      }
      else jsonParser

      val tokenInfo = parser.next()
      tokenInfo.token match {
        case JsonToken.START_ARRAY => parseArray(tokenInfo.path, parser)
        case JsonToken.START_OBJECT => parseObject(tokenInfo.path, parser)
        // A null root still falls through to finish and getResults, returning whatever the handler
        // holds, normally nothing.
        case JsonToken.VALUE_NULL => // Do nothing; no entries
        case _ => throw new DravivoRuntimeException("Invalid JSON in import mapping")
      }

      finish()
      getResults
    }
  }

  /**
    * Checks for presence of non-CREATE object handling *anywhere* in the mapping tree.
    */
  @scala.annotation.tailrec
  private def getIsAttributeFirst(mappingElements: mutable.Buffer[ModelObjectMappingElement]): Boolean = {
    // Works level by level: a whole level is checked, then the object-typed children of all its
    // elements form the next level. Other child kinds are ignored. If the roots and children are
    // all CREATE but one grandchild is not, the third call returns true. An empty level ends the
    // walk with false.
    if (mappingElements.isEmpty) false
    else if (mappingElements.exists(_.getObjectHandling != CREATE)) true
    else {
      val objectChildren = mappingElements.flatMap(_.getChildren.asScala.collect {
        case child: ModelObjectMappingElement => child
      })
      getIsAttributeFirst(objectChildren)
    }
  }

  /**
   * The boolean is endElement's result, which is always false here because a true result throws.
   */
  private def parseObject(objectPath: Path, parser: Iterator[TokenInfo]): Boolean = {
    startElement(objectPath)
    parseFullObject(parser)
    endElement(objectPath)
  }

  private def parseArray(arrayPath: Path, parser: Iterator[TokenInfo]): Boolean = {
    startElement(arrayPath)
    parseFullArray(parser)
    endElement(arrayPath)
  }

  @scala.annotation.tailrec
  private def parseFullObject(parser: Iterator[TokenInfo]): Unit = {
    // Recursion ends only at END_OBJECT. If the input is cut short, next on the exhausted iterator
    // throws, which JsonImporter reports as a parse error.
    parser.next() match {
      case TokenInfo(JsonToken.END_OBJECT, _, _) =>
      case TokenInfo(JsonToken.START_ARRAY, path, _) =>
        parseArray(path, parser)
        parseFullObject(parser)
      case TokenInfo(JsonToken.START_OBJECT, path, _) =>
        parseObject(path, parser)
        parseFullObject(parser)
      // Any other token is a scalar field value, opened and closed at its own path.
      case TokenInfo(_, path, value) =>
        writeProperty(path, value)
        parseFullObject(parser)
    }
  }

  @scala.annotation.tailrec
  private def parseFullArray(parser: Iterator[TokenInfo]): Unit = {
    parser.next() match {
      case TokenInfo(JsonToken.END_ARRAY, _, _) =>
      case TokenInfo(JsonToken.START_ARRAY, path, _) =>
        parseArray(path, parser)
        parseFullArray(parser)
      case TokenInfo(JsonToken.START_OBJECT, path, _) =>
        parseObject(path, parser)
        parseFullArray(parser)
      // A scalar array item is written inside an element opened and closed at its parent path. For
      // example, three strings in an array produce three separate wrapper elements.
      case TokenInfo(_, path, value) =>
        writeWrapperProperty(path, value)
        parseFullArray(parser)
    }
  }

  private def writeWrapperProperty(valuePath: Path, value: Option[String]): Boolean = {
    startElement(valuePath.parentPath)
    writeProperty(valuePath, value)
    endElement(valuePath.parentPath)
  }

  /**
   * Opens the element at path, then closes it with the value as its content. Containers close with
   * no content instead.
   */
  private def writeProperty(path: Path, value: Option[String]): Boolean = {
    startElement(path)
    endElement(path, value)
  }

  private def startElement(path: Path): Unit = streamingHandler.startObject(path)

  /**
   * A true result means the import limit is reached; throwing stops the parse, as in the XML
   * handler.
   */
  private def endElement(path: Path, content: Option[String] = None): Boolean =
    if (streamingHandler.endObject(path, content)) throw new LimitImportException else false
}

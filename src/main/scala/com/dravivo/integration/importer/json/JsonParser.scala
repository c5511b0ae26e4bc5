/*
 * Reads a JSON stream with Jackson and offers it as an iterator of TokenInfo, each holding a
 * token, its path and its text. A lazily unfolded list carries the parent path from token to
 * token: a container start makes its own path the new parent, and any other token hands back its
 * path's parent. Field-name tokens are skipped, so each value's path already holds its field name.
 */
package com.dravivo.integration.importer.json

import com.fasterxml.jackson.core.{JsonFactory, JsonToken}
import com.dravivo.integration.json.JsonPathName
import com.dravivo.integration.mapping._

import java.io.InputStream

class JsonParser(jsonStream: InputStream)
    extends AutoCloseable
    with Iterator[TokenInfo] {

  private val factory    = new JsonFactory
  private val jsonParser = factory.createParser(jsonStream)

  private def currentName: Option[String] = {
      def defaultName: Option[String] = {
          jsonParser.currentToken() match {
            case JsonToken.START_OBJECT => Some(JsonPathName.`(Object)`)
            case JsonToken.START_ARRAY  => Some(JsonPathName.`(Array)`)
            case _                      => None
          }
      }

      // Jackson's name wins; only when it reports none do container starts get a placeholder name,
      // while other unnamed tokens get None.
      Option(jsonParser.currentName) orElse defaultName
  }

  private def currentValue: Option[String] = {
    jsonParser.currentToken() match {
      case JsonToken.START_OBJECT => Some("{")
      case JsonToken.END_OBJECT   => Some("}")
      case JsonToken.START_ARRAY  => Some("[")
      case JsonToken.END_ARRAY    => Some("]")

      // JSON null yields None, unlike the string "null", which yields Some("null").
      case JsonToken.VALUE_NULL => None

      case _ =>
        Some(jsonParser.getText)
    }
  }

  private def nextTokenInfo(parentPath: Path): Option[TokenInfo] = {
    def currentPath(t: JsonToken) = {
      t match {
        // After {"a":{}} opens "a", the parent is /(Object)/a, so its closing brace gets that path
        // and the next parent is /(Object).
        case JsonToken.END_OBJECT =>
          parentPath
        case JsonToken.END_ARRAY =>
          parentPath
        case _ => currentName match {
          // An empty key "" would give an empty path segment, so it gets a placeholder name.
          case Some("")   => parentPath add JsonPathName.`(Empty)`
          case Some(name) => parentPath add name
          case None =>
            // This is a simple value at the root.
            // The path should be something like /(Wrapper)/(Value)
            parentPath add JsonPathName.`(Wrapper)` add JsonPathName.`(Value)`
        }
      }
    }

    Option(jsonParser.nextToken()) map { t =>
      TokenInfo(t, currentPath(t), currentValue)
    }
  }

  private def parentPathFromToken(tokenInfo: TokenInfo): Path = {
      // A root scalar has path /(Wrapper)/(Value); skipping (Wrapper) gives back the empty root
      // path.
      val path = tokenInfo.path.parentPath
      // Skip the wrapper level that surrounds a simple root value
      if (path.name.localName == JsonPathName.`(Wrapper)`) path.parentPath else path
  }

  private def jsonInfoStream(): LazyList[TokenInfo] = {
    LazyList.unfold(Path()) {
      (parentPath: Path) => {
        var info: Option[TokenInfo] = nextTokenInfo(parentPath)

        // Skipped tokens keep the same parent, so the next real token is placed correctly.
        while (info match {
          case Some(TokenInfo(JsonToken.NOT_AVAILABLE | JsonToken.FIELD_NAME, _, _)) => true
          case _                                                                     => false
        }) {
          info = nextTokenInfo(parentPath)
        }

        info match {
          case Some(i @ TokenInfo(JsonToken.START_OBJECT | JsonToken.START_ARRAY, _, _)) =>
            Some((i, i.path))

          case Some(i) =>
            Some((i, parentPathFromToken(i)))

          case None => None
        }
      }
    }
  }

  private val iter = jsonInfoStream().iterator

  override def hasNext: Boolean = iter.hasNext

  override def next(): TokenInfo = iter.next()

  override def close(): Unit = jsonStream.close()
}

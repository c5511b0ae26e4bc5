/*
 * Streams tokens from a shared JsonParser, keeping mapped tokens and emitting an object's
 * primitive attributes ahead of its nested objects. apply checks the root token and starts parse,
 * which reads one token, picks a handler by token kind and runs it against a CurrentState built
 * from its arguments. Each handler is a Kleisli over State that only reads that state and recurses
 * into parse, so the parser is consumed strictly in order. Nested objects are buffered in cache
 * while attributes of the enclosing object are still missing, and the buffer is flushed at the
 * closing token.
 */
package com.dravivo.integration.importer.json

import cats.data.{Kleisli, State}
import com.fasterxml.jackson.core.JsonToken
import com.dravivo.integration.importer.ImportParseException

class AttributeFirst(jsonParser: JsonParser, findSchema: TokenInfo => Option[JsonImportMappingSchema], schema: JsonImportMappingSchema) {
  private type StateOfCurrentState[A] = State[CurrentState, A]
  /**
   * Pairs a token with the schema findSchema returned for it.
   */
  private type Current = (TokenInfo, Option[JsonImportMappingSchema])
  private type TokenWithState = Kleisli[StateOfCurrentState, Current, Iterator[TokenInfo]]


  def apply(): Iterator[TokenInfo] = {
    if (jsonParser.hasNext) {
      val next = jsonParser.next()

      if (next.token == JsonToken.START_ARRAY || next.token == JsonToken.START_OBJECT) {
        // The root's attributes seed the missing list; without a schema the list is empty and
        // nested objects are emitted in place.
        val schemaOfNext = findSchema(next).map(_.attributes).getOrElse(Vector())

        Iterator(next) ++ parse(Vector.empty, ParentType(next), findSchema, schemaOfNext)
      }
      else if (next.token == JsonToken.VALUE_NULL) {
        Iterator(next)
      }
      else throw new ImportParseException(s"Invalid JSON in import mapping, Expected '[', '{' or 'null' but found '${next.token}'.", None)
    } else Iterator.empty
  }

  private def parse(cache: Vector[TokenInfo], parentType: ParentType , findSchema:  TokenInfo =>  Option[JsonImportMappingSchema], missingAttribute: Iterable[ValueSchema]): Iterator[TokenInfo] = {
    if (jsonParser.hasNext) {
      val next = jsonParser.next()
      val schemaOfNext = findSchema(next)

      val nextFunc = {
        if (next.token == JsonToken.START_ARRAY || next.token == JsonToken.START_OBJECT) {
          parseObjectOrArray
        } else if (next.token == JsonToken.END_ARRAY || next.token == JsonToken.END_OBJECT) {
          parseEnds
        } else if (next.token == JsonToken.VALUE_NULL) {
            nullValue
        }
        else {
          parsePrimitiveAttribute
        }
      }

      // runA drops the final state, which no handler changes; recursion carries everything forward
      // through parse arguments.
      nextFunc.run(next, schemaOfNext).runA(CurrentState(cache, parentType, findSchema, missingAttribute)).value
    }
    else {
      // At end of input whatever is still buffered is emitted.
      cache.iterator
    }
  }

  private def parseObjectOrArray: TokenWithState = Kleisli[StateOfCurrentState, (TokenInfo, Option[JsonImportMappingSchema]), Iterator[TokenInfo]]  {
    case (tokenInfo, Some(mapping)) => State.get[CurrentState].map {
      state =>
        if (state.missingAttribute.isEmpty) { // There are no missing attributes, so searching further for attributes is unnecessary
          // The lazy val and the by-name argument of ++ delay reading the inner object until the
          // consumer reaches it, so its tokens leave the parser before the sibling parse that
          // follows.
          lazy val innerObject = parse(Vector.empty, ParentType(tokenInfo), state.findSchema, mapping.attributes)
          val currentCache = (state.cache :+ tokenInfo).iterator ++ innerObject
          currentCache ++ parse(Vector.empty, state.parentType, state.findSchema, state.missingAttribute)
        } else {
          val innerObject = parse(Vector.empty, ParentType(tokenInfo), state.findSchema, mapping.attributes)
          val currentCache = (state.cache :+ tokenInfo).iterator ++ innerObject
          state.parentType match {
            // With attributes still missing, the nested object is forced into cache: for an object
            // whose nested member precedes a missing attribute b, b comes out first and the nested
            // tokens follow with the closing brace.
            case Obj => parse(currentCache.toVector, state.parentType, state.findSchema, state.missingAttribute)
            // Inside an array, elements keep their order and nothing is buffered.
            case Arr => currentCache ++ parse(Vector.empty, state.parentType, state.findSchema, state.missingAttribute)
          }
        }
    }
    case (tokenInfo, _) => State.get[CurrentState].map {
      state =>
        // toVector forces the whole unmapped subtree off the parser; discard returns None for
        // every token, so nothing of it is kept.
        parse(Vector.empty, ParentType(tokenInfo), discard, Iterable.empty).toVector // discard irrelevant input
        state.parentType match {
          case Obj => parse(state.cache, state.parentType, state.findSchema, state.missingAttribute) // just step out, without outputting anything
          case Arr => state.cache.iterator ++ parse(Vector.empty, state.parentType, state.findSchema, state.missingAttribute) // still in an array, keep searching for attribute
        }
    }
  }

  private def nullValue : TokenWithState = Kleisli[StateOfCurrentState, Current, Iterator[TokenInfo]] {
    // A null under an object schema is buffered like a nested object.
    case (tokenInfo, Some(_:ObjectSchema)) => State.get[CurrentState].map { state =>
      parse(state.cache :+ tokenInfo, state.parentType, state.findSchema, state.missingAttribute)
    }
    // A null under a value schema is emitted at once but does not remove anything from the missing
    // list.
    case (tokenInfo, Some(_:ValueSchema)) => State.get[CurrentState].map { state =>
      Iterator(tokenInfo) ++ parse(state.cache, state.parentType, state.findSchema, state.missingAttribute)
    }
    case _ => State.get[CurrentState].map { state =>
      parse(state.cache, state.parentType, state.findSchema, state.missingAttribute)
    }
  }

  private def parsePrimitiveAttribute: TokenWithState = Kleisli[StateOfCurrentState, Current, Iterator[TokenInfo]]  {
    case (tokenInfo, Some(_)) =>
      State.get[CurrentState].map { state =>
        // A mapped value clears missing entries whose path equals its full path after ignoreArray.
        val missingAttributes = state.missingAttribute.filter(_.path != JsonImportMappingSchema.ignoreArray(tokenInfo.path.fullPath))
        Iterator(tokenInfo) ++ parse(state.cache, state.parentType, state.findSchema, missingAttributes)
      }
    case _ =>
      State.get[CurrentState].map { state =>
        parse(state.cache, state.parentType, state.findSchema, state.missingAttribute)
      }
  }

  /**
   * Ends this nesting level without recursing, so the caller resumes with siblings; a mapped end
   * flushes cache before itself, an unmapped end drops the cache.
   */
  private def parseEnds: TokenWithState = Kleisli[StateOfCurrentState, Current, Iterator[TokenInfo]]  {
    case (tokenInfo, Some(_)) =>
      State.get[CurrentState].map { state =>
        (state.cache :+ tokenInfo).iterator
      }
    case _ => State.pure(Iterator.empty)
  }

  /**
   * Used as findSchema for skipped subtrees so every token inside them counts as unmapped.
   */
  private val discard = (_: TokenInfo) => None

  sealed private trait ParentType
  private case object Obj extends ParentType
  private case object Arr extends ParentType
  private case class CurrentState(cache: Vector[TokenInfo], parentType: ParentType,
                          findSchema: TokenInfo => Option[JsonImportMappingSchema],
                          missingAttribute: Iterable[ValueSchema]
                         )

  private object ParentType {
    /**
     * Only start tokens are valid; any other token throws.
     */
    def apply(tokenInfo: TokenInfo): ParentType = {
      if (tokenInfo.token == JsonToken.START_ARRAY) {
        Arr
      } else if (tokenInfo.token == JsonToken.START_OBJECT) {
        Obj
      }
      else throw  new Exception()
    }
  }
}

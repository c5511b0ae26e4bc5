package com.dravivo.integration.data.odata.serialization

import cats.syntax.option._
import com.dravivo.integration.data.odata.{ ErrorDetail, ErrorResponse }
import spray.json.{ DefaultJsonProtocol, JsObject, JsonFormat, JsonWriter, enrichAny }
import scala.collection.immutable.ListMap

/** Json protocol definition for [[ErrorResponse]].
  *
  */
object ErrorResponseJsonProtocol extends DefaultJsonProtocol {

  object ErrorResponseDto {
    /**
     * An empty details list becomes None, so no "details" key is written: Seq() gives
     * {"error":{"code":…,"message":…}}.
     */
    def fromDomain(errorResponse: ErrorResponse): ErrorResponseDto =
      ErrorResponseDto(
        error = ErrorResponseDtoNested(
          code    = errorResponse.code,
          message = errorResponse.message,
          details = errorResponse.details.some.filter(_.nonEmpty)
        )
      )

    /**
     * Missing details read back as None and become an empty Seq, so an empty list survives a round
     * trip.
     */
    def toDomain(errorResponse: ErrorResponseDto): ErrorResponse =
      ErrorResponse(
        errorResponse.error.code,
        errorResponse.error.message,
        errorResponse.error.details.toSeq.flatten
      )
  }

  case class ErrorResponseDto(error: ErrorResponseDtoNested)
  case class ErrorResponseDtoNested(code: String, message: String, details: Option[Seq[ErrorDetail]])

  implicit val errorDetailFormat: JsonFormat[ErrorDetail] = {
    // "target" is only written when present
    val errorDetailWriter = JsonWriter.func2Writer[ErrorDetail] { errorDetail =>
      // ListMap keeps insertion order, so keys come out as code, then target when defined, with
      // message appended last by +.
      JsObject(
        ListMap(
          "code"    -> errorDetail.code.toJson
        ) ++
        errorDetail.target.map("target" -> _.toJson) +
        ("message" -> errorDetail.message.toJson)
      )
    }

    val errorDetailReader = jsonFormat3(ErrorDetail.apply)

    jsonFormat(errorDetailReader, errorDetailWriter)
  }

  implicit val errorResponseDtoNestedFormat: JsonFormat[ErrorResponseDtoNested] = {
    // "details" is only written when present
    val errorResponseDtoNestedWriter = JsonWriter.func2Writer[ErrorResponseDtoNested] { errorResponse =>
      JsObject(
        ListMap(
          "code"    -> errorResponse.code.toJson,
          "message" -> errorResponse.message.toJson
        ) ++
        errorResponse.details.map("details" -> _.toJson)
      )
    }

    // The derived reader treats an absent "details" key as None, matching the writer that omits
    // it.
    val errorResponseDtoNestedReader = jsonFormat3(ErrorResponseDtoNested.apply)

    jsonFormat(errorResponseDtoNestedReader, errorResponseDtoNestedWriter)
  }

  implicit val errorResponseDtoFormat: JsonFormat[ErrorResponseDto] =
    jsonFormat1(ErrorResponseDto.apply)
}

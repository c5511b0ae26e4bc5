package com.dravivo.integration.data.odata

import com.dravivo.basis.action.Context
import com.dravivo.http.{ConsumedHttpResponse, HttpHeaders}
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, UserException}

import scala.util.{Failure, Success, Try}

/**
 * Calls a consumed OData service with its headers (the headers microflow's over the service's), once
 * more after a 401 with the headers the microflow gives for that response.
 */
trait CallWithRetry {
  def apply[T](context: Context, service: ConsumedODataService)(call: HttpHeaders => ProvidesFeed.Result[T]): Try[T]

  def withODataErrorHandling[T](context: Context, service: ConsumedODataService)(call: HttpHeaders => ProvidesFeed.Result[T]): CallWithRetry.Result[T]
}

object CallWithRetry {
  sealed trait Result[+T] {
    /** The value; an OData error becomes a user exception of the object `id`. */
    def toTry(id: IDravivoIdentifier): Try[T]
  }

  object Result {
    case class SuccessfulResponse[T](value: T) extends Result[T] {
      def toTry(id: IDravivoIdentifier): Try[T] = Success(value)
    }

    case class Error(t: Throwable) extends Result[Nothing] {
      def toTry(id: IDravivoIdentifier): Try[Nothing] = Failure(t)
    }

    /** A 4xx answer with an OData error that has details. */
    case class ODataErrorResponse(errorResponse: ErrorResponse, response: ConsumedHttpResponse) extends Result[Nothing] {
      /** The details' messages, one a line. */
      def validationFeedback: ValidationFeedback =
        ValidationFeedback(errorResponse.details.map(_.message).mkString("\n"), errorResponse.details.flatMap(d => d.target.map(_ -> d.message)).toMap)

      def userException(id: IDravivoIdentifier): UserException =
        new UserException(UserException.ExceptionCategory.DataValidation, validationFeedback.message)

      def toTry(id: IDravivoIdentifier): Try[Nothing] = Failure(userException(id))
    }
  }

  /** The message of an OData error, and the message of each member it names. */
  case class ValidationFeedback(message: String, members: Map[String, String])
}

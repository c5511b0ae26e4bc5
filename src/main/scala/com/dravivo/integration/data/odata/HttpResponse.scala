/*
 * Wraps a value that is either read from a response body stream or computed without it, so callers
 * can build results lazily, transform them with mapBoth and resolve them once a body is available.
 */
package com.dravivo.integration.data.odata

import java.io.InputStream

object HttpResponse {
  // Left reads its value from the response body, Right computes it without the body
  type HttpResponse[T] = Either[(InputStream) => T, () => T]

  def apply[T](func: => T): HttpResponse[T] = Right(() => func)
  def fromBody[T](func: (InputStream) => T): HttpResponse[T] = Left(func)

  implicit class RichHttpResponse[T](val self: HttpResponse[T]) extends AnyVal {
    /**
     * The stream is by-name, so a Right never touches it.
     */
    def resolve(inputStream: => InputStream): T = self match {
      case Left(func) => func(inputStream)
      case Right(func) => func()
    }

    def mapBoth[B](f: (T) => B): HttpResponse[B] = self match {
      case Left(func) => HttpResponse.fromBody(func andThen f)
      case Right(func) => HttpResponse(f(func()))
    }
  }
}

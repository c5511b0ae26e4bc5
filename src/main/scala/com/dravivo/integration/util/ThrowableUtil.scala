/*
 * Recognises an exception by what it wraps. Each helper walks the getCause chain from the
 * throwable itself until a null cause and looks for the first link of a given type. The result is
 * either a Boolean test or an extractor for catch and match patterns. The update-failure extractor
 * yields that link's violations instead of the link itself.
 */
package com.dravivo.integration.util

import com.dravivo.systemwideinterfaces.core.{DataValidationRuntimeException, SecurityRuntimeException, UserException}

import com.dravivo.basis.objectmanagement.member.{UpdateFailureInfo, Violation}

import scala.reflect.ClassTag

object ThrowableUtil {
  implicit class RichThrowable(val throwable: Throwable) extends AnyVal {
    /**
     * True when this throwable or any cause in its chain is a T.
     */
    def isCausedBy[T <: Throwable](implicit tag: ClassTag[T]): Boolean =
      Iterator.iterate(throwable)(_.getCause).takeWhile(_ != null).exists(tag.runtimeClass.isInstance)
  }

  private def causes(t: Throwable): Iterator[Throwable] = Iterator.iterate(t)(_.getCause).takeWhile(_ != null)

  class CausedBy[T <: Throwable: ClassTag] {
    /**
     * The implicit ClassTag lets the type pattern c: T test the runtime class, so the outermost
     * matching link is returned.
     */
    def unapply(t: Throwable): Option[T] = causes(t).collectFirst { case c: T => c }
  }

  /** The violations of a failed member change. */
  object CausedByUpdateFailureInfo {
    def unapply(t: Throwable): Option[List[Violation]] = causes(t).collectFirst { case u: UpdateFailureInfo => u.violations }
  }

  object CausedByDataValidationRuntimeException extends CausedBy[DataValidationRuntimeException]

  object CausedBySecurityRuntimeException extends CausedBy[SecurityRuntimeException]

  object CausedByUnsupportedOperationException extends CausedBy[UnsupportedOperationException]

  object CausedByUserException extends CausedBy[UserException]
}

package com.dravivo.integration.util

import java.util.Optional

object OptionUtil {
  final implicit class RichOption[+T](val opt: Option[T]) extends AnyVal {
    def asJava[S >: T]: Optional[S] = opt match {
      // Optional is invariant, hence the cast; Some(null) makes Optional.of throw.
      case Some(value) => Optional.of(value).asInstanceOf[Optional[S]]
      case None => Optional.empty[S]
    }

    /**
     * The value as a Success, or the given failure when empty.
     */
    def orFailure[S >: T](failure: => scala.util.Try[S]): scala.util.Try[S] = opt match {
      case Some(value) => scala.util.Success(value)
      case None => failure
    }
  }
}

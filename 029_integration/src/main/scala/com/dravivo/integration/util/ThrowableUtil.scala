package com.dravivo.integration.util

import scala.reflect.ClassTag

object ThrowableUtil {
  implicit class RichThrowable(val throwable: Throwable) extends AnyVal {
    /**
     * True when this throwable or any cause in its chain is a T.
     */
    def isCausedBy[T <: Throwable](implicit tag: ClassTag[T]): Boolean =
      Iterator.iterate(throwable)(_.getCause).takeWhile(_ != null).exists(tag.runtimeClass.isInstance)
  }
}

package com.dravivo.integration.util

import scala.reflect.ClassTag

object ThrowableUtil {

  implicit class RichThrowable(val throwable: Throwable) extends AnyVal {
    /** True when the throwable or any of its causes is a T. */
    def isCausedBy[T <: Throwable](implicit tag: ClassTag[T]): Boolean =
      Iterator.iterate(throwable)(_.getCause).takeWhile(_ != null).exists(tag.runtimeClass.isInstance)
  }
}

// Host stand-in: exception helpers (see README, "Host stand-in").
package com.dravivo.util

object Exceptions {
  /** The first exception of the given class in the cause chain of t (t itself included), else null. */
  def findException[T <: Throwable](t: Throwable, c: Class[T]): T =
    Iterator.iterate(t)(_.getCause).takeWhile(_ != null).find(c.isInstance).map(c.cast).getOrElse(null.asInstanceOf[T])
}

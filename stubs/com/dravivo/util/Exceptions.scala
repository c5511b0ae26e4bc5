// Host stand-in: looking up causes of exceptions (see README, "Host stand-in").
package com.dravivo.util

object Exceptions {
  /** The first exception of the class in the cause chain of e, e itself included; null if none. */
  def findException[T <: Throwable](e: Throwable, clazz: Class[T]): T =
    Iterator.iterate(e)(_.getCause).takeWhile(_ != null).collectFirst { case t if clazz.isInstance(t) => clazz.cast(t) }
      .getOrElse(null.asInstanceOf[T])
}

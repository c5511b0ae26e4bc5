/*
 * Checks a value's runtime type through a Manifest's class; as returns None, not an exception, on
 * a mismatch or null.
 */
package com.dravivo.integration.util

object CastExtensions {
    implicit class SafeCast(val x: Any) extends AnyVal {
        def is[T: Manifest]: Boolean = manifest[T].runtimeClass.isInstance(x)
        def as[T: Manifest]: Option[T] = if (is[T]) Some(x.asInstanceOf[T]) else None
    }
}

package com.dravivo.integration.util

import scala.util.Try

object PrivilegedUtil {

  /**
   * Runs f with the rights of this code; a failure comes back as a Failure.
   */
  def withPrivileged[T](f: => T): Try[T] = Try(f)
}

/*
 * Runs a by-name Try block inside an IContext transaction: the transaction starts first, ends on
 * Success, rolls back on Failure, and the Try comes back unchanged.
 */
package com.dravivo.integration.util

import scala.util.{Failure, Success, Try}

object ContextUtil {
  import com.dravivo.systemwideinterfaces.core.IContext

  implicit class RichContext(val context: IContext) extends AnyVal {
    def withTransaction[T](func: => Try[T]): Try[T] = {
      context.startTransaction()
      val result = func
      result match {
        case Success(_) => context.endTransaction()
        case Failure(_) => context.rollbackTransAction()
      }
      result
    }
  }
}

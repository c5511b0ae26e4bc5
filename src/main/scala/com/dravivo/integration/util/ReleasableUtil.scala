/*
 * Supplies implicit Releasable instances so scala.util.Using can manage optional AutoCloseables
 * and DravivoValues. Only binary values are closed, and the Option variants release only when a
 * value is present.
 */
package com.dravivo.integration.util

import com.dravivo.basis.value
import com.dravivo.basis.value.BinaryValue

import scala.util.Using.Releasable

object ReleasableUtil {

  implicit object OptionOfAutocloseableIsReleasable extends Releasable[Option[AutoCloseable]] {
    override def release(resource: Option[AutoCloseable]): Unit = {
      // None releases nothing.
      resource.foreach(_.close())
    }
  }

  implicit object DravivoValueIsReleasable extends Releasable[value.DravivoValue] {
    override def release(resource: value.DravivoValue): Unit = resource match {
      // The binary value's contents are closed; any other value is left untouched.
      case binary: BinaryValue => binary.value().close()
      case _ =>
    }
  }

  implicit object OptionOfDravivoValueIsReleasable extends Releasable[Option[value.DravivoValue]] {
    override def release(resource: Option[value.DravivoValue]): Unit = {
      resource.foreach(DravivoValueIsReleasable.release)
    }
  }

}

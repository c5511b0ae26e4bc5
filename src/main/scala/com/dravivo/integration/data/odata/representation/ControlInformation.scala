/*
 * Three metadata levels, none, minimal and full, ordered by a hidden rank so that they can be
 * compared with < and >.
 */
package com.dravivo.integration.data.odata
package representation

sealed trait ControlInformation extends Ordered[ControlInformation] {
  protected def order: Int

  /**
   * The ranks 0 to 2 cannot overflow when subtracted; for example, FullMetadata compared with
   * NoMetadata gives 2, so full sorts after none.
   */
  override def compare(that: ControlInformation): Int = this.order - that.order
}

object ControlInformation {
  object NoMetadata extends ControlInformation {
    protected val order: Int = 0
  }

  object MinimalMetadata extends ControlInformation {
    protected val order: Int = 1
  }

  object FullMetadata extends ControlInformation {
    protected val order: Int = 2
  }
}

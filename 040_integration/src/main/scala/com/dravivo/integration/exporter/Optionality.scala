package com.dravivo.integration.exporter

import com.dravivo.integration.model.microflows.ModelNullValueOption

/**
 * What to write for an empty value: nothing, a nil element, or nothing allowed.
 */
sealed trait Optionality
case object IsOptional extends Optionality
case object IsNillable extends Optionality
case object IsRequired extends Optionality

object Optionality {

  /**
   * The null value option decides between leaving out and sending nil when both are allowed.
   */
  def apply(nullValueOption: ModelNullValueOption, isOptional: Boolean, nillable: Boolean): Optionality =
    (nullValueOption, isOptional, nillable) match {
      case (ModelNullValueOption.LEAVEOUTELEMENT, true, _) => IsOptional
      case (_, _, true)                                    => IsNillable
      case (_, true, _)                                    => IsOptional
      case _                                               => IsRequired
    }
}

package com.dravivo.integration.exporter

import com.dravivo.integration.model.mappings.ModelMappingElement
import com.dravivo.integration.model.microflows.ModelNullValueOption

/**
 * What an empty value becomes: left out (optional), written as nil (nillable) or an error
 * (required).
 */
sealed trait Optionality

case object IsOptional extends Optionality

case object IsNillable extends Optionality

case object IsRequired extends Optionality

object Optionality {
  def apply(nullValueOption: ModelNullValueOption, mapping: ModelMappingElement): Optionality =
    apply(nullValueOption, mapping.minOccurs == 0, mapping.nillable)

  /**
   * An optional element is left out unless it is nillable and nulls are sent as nil.
   */
  def apply(nullValueOption: ModelNullValueOption, optional: Boolean, nillable: Boolean): Optionality =
    (optional, nillable) match {
      case (true, false) => IsOptional
      case (true, true) if nullValueOption == ModelNullValueOption.LEAVEOUTELEMENT => IsOptional
      case (_, true) => IsNillable
      case _ => IsRequired
    }
}

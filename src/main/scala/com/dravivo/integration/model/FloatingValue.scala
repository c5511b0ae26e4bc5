/*
 * Shared text forms for Float, Double and BigDecimal values. Every mkString overload funnels into
 * the three-argument form that each subclass implements. The plain forms pass -1 for both digit
 * limits, and the no-argument form uses HALF_EVEN rounding.
 */
package com.dravivo.integration.model

import scala.math.BigDecimal.RoundingMode
import RoundingMode.RoundingMode

import com.dravivo.integration.model.mappings.ModelValueMappingElement
import com.dravivo.integration.model.microflows.ModelWebServiceOperationParameterMapping
import com.dravivo.integration.model.xmlschemas.ModelXmlPrimitiveType

trait FloatingValue extends NumericValue {

  override def mkString: String =
    mkString(-1, -1, RoundingMode.HALF_EVEN)

  override def mkString(roundingMode: RoundingMode): String =
    mkString(-1, -1, roundingMode)

  /**
   * Parameter mappings supply only the digit limits; the value keeps its own type.
   */
  override def mkString(parameterMapping: ModelWebServiceOperationParameterMapping, roundingMode: RoundingMode): String =
    mkString(parameterMapping.getFractionDigits, parameterMapping.getTotalDigits, roundingMode)

  /**
   * The value is coerced to the mapping's XML type first. For example, a BigDecimal 0.1 mapped to
   * FLOAT is narrowed to 0.1f and printed by formatFloat, not formatDecimal.
   */
  override def mkString(valueMapping: ModelValueMappingElement, roundingMode: RoundingMode): String =
    coerceValue(valueMapping.getXmlPrimitiveType) mkString(
      valueMapping.fractionDigits, valueMapping.totalDigits, roundingMode)

  def mkString(fractionDigits: Int, totalDigits: Int, roundingMode: RoundingMode): String

  /**
   * Only BigDecimal with a FLOAT target changes; Float and Double values, and every other target
   * type, come back as they are.
   */
  private def coerceValue(targetType: ModelXmlPrimitiveType): FloatingValue =
    this match {
      case BigDecimalValue(bd) if targetType == ModelXmlPrimitiveType.FLOAT => FloatValue(bd.floatValue)
      case _ => this
    }

}

/*
 * Represents a row cell as either a primitive value or a key identifier, and turns an optional
 * cell into a plain Java object, with None becoming null.
 */
package com.dravivo.integration.data.odata

import com.dravivo.integration.model.DravivoValue.RichOptionDravivoValue
import com.dravivo.integration.model.PrimitiveValue
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

object DataRowValue {
  final implicit class RichOptionDataRowValue(val dravivoValue: Option[DataRowValue]) extends AnyVal {
    /**
     * Primitives go through the imported Option asJava conversion, while keys pass through
     * unchanged.
     */
    def asJava: AnyRef = dravivoValue.map {
      case e: PrimitiveDataRowValue => Some(e.value).asJava
      case e: KeyDataRowValue => e.value
    }.orNull
  }
}

trait DataRowValue

case class PrimitiveDataRowValue(value: PrimitiveValue) extends DataRowValue

case class KeyDataRowValue(value: IDravivoIdentifier) extends DataRowValue

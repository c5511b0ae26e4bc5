// Host stand-in: the range of an older microflow action, which caps how many root objects it
// handles (see README, "Host stand-in").
package com.dravivo.modules.microflowengine

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.value.{DravivoValue, PrimitiveValue}
import com.dravivo.languages.LanguageParser
import com.dravivo.systemwideinterfaces.core.IContext

trait Limitable {
  /** The value of the range expression over the variables; -1 (no limit) without a range. */
  def getLimitValue(component: LocalComponent, context: IContext, variables: java.util.Map[String, DravivoValue],
                    range: Option[String]): Int =
    range.map { expression =>
      LanguageParser.parseMxExpression(component, expression).evaluate(context, variables).value match {
        case value: PrimitiveValue => new java.math.BigDecimal(value.stringValue).intValue
        case _ => -1
      }
    }.getOrElse(-1)
}

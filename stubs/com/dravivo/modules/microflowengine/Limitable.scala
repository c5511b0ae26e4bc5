// Host stand-in: the range of an action, the most objects it keeps (see README, "Host stand-in").
package com.dravivo.modules.microflowengine

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.value.{DravivoValue, PrimitiveValue}
import com.dravivo.languages.Expressions
import com.dravivo.systemwideinterfaces.core.IContext

trait Limitable {
  /** The value of the range expression over the variables by name; -1 (no limit) without a range. */
  def getLimitValue(component: LocalComponent, context: IContext, variables: java.util.Map[String, _],
                    range: Option[String]): Int =
    range.map { expression =>
      Expressions.evaluate(expression, context, name => Option(variables.get(name)).map(DravivoValue(_)),
        name => component.configuration.get("constants." + name)) match {
        case value: PrimitiveValue => new java.math.BigDecimal(value.stringValue).intValue
        case _ => -1
      }
    }.getOrElse(-1)
}

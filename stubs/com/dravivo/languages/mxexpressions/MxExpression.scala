// Host stand-in: a parsed microflow expression, evaluated over a context and a scope's variables
// (see README, "Host stand-in").
package com.dravivo.languages.mxexpressions

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.value.DravivoValue
import com.dravivo.languages.Expressions
import com.dravivo.systemwideinterfaces.core.IContext

class MxExpression(component: LocalComponent, val text: String) {
  def evaluate(context: IContext, variables: java.util.Map[String, DravivoValue]): MxExpression.Evaluated =
    new MxExpression.Evaluated(Expressions.evaluate(text, context, n => Option(variables.get(n)),
      n => component.configuration.get("constants." + n)))
}

object MxExpression {
  /** The value of an expression; get() answers it as the Java API holds it (null when empty). */
  class Evaluated(val value: DravivoValue) {
    def get(): AnyRef = value.javaValue
  }
}

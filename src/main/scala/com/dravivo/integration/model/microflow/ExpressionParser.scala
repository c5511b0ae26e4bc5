package com.dravivo.integration.model.microflow

import com.dravivo.basis.component.LocalComponent

/** Facade for parsing and evaluating microflow expressions of a component. */
class ExpressionParser(val component: LocalComponent)

object ExpressionParser {
  def apply(component: LocalComponent): ExpressionParser = new ExpressionParser(component)
}

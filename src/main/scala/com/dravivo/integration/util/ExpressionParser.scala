/*
 * `ExpressionParser` binds a local component so that expression strings can be parsed against it
 * through `LanguageParser`.
 */
package com.dravivo.integration.util

import com.dravivo.basis.component.LocalComponent
import com.dravivo.languages.LanguageParser

object ExpressionParser {
  def apply(component: LocalComponent) = new ExpressionParser(component)
}

class ExpressionParser(component: LocalComponent) {
  def parse(expression: String) = LanguageParser.parseMxExpression(component, expression)
}

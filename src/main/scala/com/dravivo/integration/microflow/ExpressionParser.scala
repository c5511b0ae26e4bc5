package com.dravivo.integration.microflow

import com.dravivo.basis.component.LocalComponent
import com.dravivo.languages.LanguageParser
import com.dravivo.languages.mxexpressions.MxExpression

/** Facade for parsing Dravivo microflow expressions.
 *
 * @param component Reference to the Dravivo component to use for parsing.
 */
class ExpressionParser(private[this] val component: LocalComponent) {
  /** Parse a Dravivo microflow expression.
   *
   * @param expression Expression to parse
   * @return Parsed expression
   */
  def parse(expression: String): MxExpression = {
    // Each call parses the text again through the component; callers that evaluate repeatedly
    // should keep the result.
    LanguageParser.parseMxExpression(component, expression)
  }
}

object ExpressionParser {
  /**
   * Lets callers write ExpressionParser(component) without new.
   */
  def apply(component: LocalComponent): ExpressionParser = new ExpressionParser(component)
}

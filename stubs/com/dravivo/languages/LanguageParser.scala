// Host stand-in: parses microflow expressions (see README, "Host stand-in").
package com.dravivo.languages

import com.dravivo.basis.component.LocalComponent
import com.dravivo.languages.mxexpressions.MxExpression

object LanguageParser {
  def parseMxExpression(component: LocalComponent, expression: String): MxExpression = new MxExpression(component, expression)
}

// Host stand-in: helpers of the microflow engine for string templates (see README, "Host stand-in").
// A template's text holds {1}, {2}, ... for its arguments in order.
package com.dravivo.modules.microflowengine

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.value.DravivoValue
import com.dravivo.languages.LanguageParser
import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.model.microflows.ModelStringTemplate
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

import scala.jdk.CollectionConverters._

object MicroflowUtil {
  def createMicroflowExpressionsFromTemplate(component: LocalComponent, template: ModelStringTemplate): java.util.List[MxExpression] =
    template.getArguments.asScala.map(a => LanguageParser.parseMxExpression(component, a.getExpression)).asJava

  def translateMicroflowExpressionListToEvaluatedValueArray(context: IContext, variables: java.util.Map[String, DravivoValue],
                                                            expressions: java.util.List[MxExpression]): Array[AnyRef] =
    expressions.asScala.map(_.evaluate(context, variables).get()).toArray

  /** The object a variable holds; null when it holds none. */
  def translateVariableValueToObj(value: DravivoValue): IDravivoObject = Option(value).flatMap(DravivoValue.toObject).orNull

  /** Puts the text of each value in place of its {n} (1-based); an empty value gives an empty text. */
  def formatMessage(text: String, values: AnyRef*): String =
    values.zipWithIndex.foldLeft(text) { case (result, (value, i)) =>
      result.replace(s"{${i + 1}}", value match {
        case null => ""
        case d: java.math.BigDecimal => d.toPlainString
        case d: java.util.Date => d.toInstant.toString
        case v => v.toString
      })
    }
}

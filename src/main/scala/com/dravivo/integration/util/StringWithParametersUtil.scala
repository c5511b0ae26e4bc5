/*
 * Fills in a parameterised model string by plain text replacement of each parameter name with its
 * value.
 */
package com.dravivo.integration.util

import com.dravivo.integration.model.rest.ModelStringWithParameters

object StringWithParametersUtil {
  final implicit class RichStringWithParameters(val stringWithParameters: ModelStringWithParameters) extends AnyVal {
    def evaluateToString(parameterValues: Map[String, String]): String =
      parameterValues.foldLeft(stringWithParameters.value) {
        // Every literal occurrence of the name is replaced, in map order; for example
        // "/users/{id}" with "{id}" -> "7" gives "/users/7".
        case (accumulator, (name, value)) => accumulator.replace(name, value)
      }
  }
}

/*
 * Pairs an expression to evaluate with the operation parameter mapping that says how its result is
 * written.
 */
package com.dravivo.integration.webservices.call.messageparts

import com.dravivo.integration.model.microflows.ModelWebServiceOperationParameterMapping
import com.dravivo.languages.mxexpressions.MxExpression

class SimpleMessageExpression(
  val expression: MxExpression,
  val parameterMapping: ModelWebServiceOperationParameterMapping
)

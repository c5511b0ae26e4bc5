// Host stand-in: the error of an expression that cannot be parsed or evaluated (see README, "Host stand-in").
package com.dravivo.languages.expressions

class ExpressionException(message: String) extends RuntimeException(message)

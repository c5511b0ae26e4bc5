/*
 * Wraps an Int, boxed for Java, and formats it with the shared integer formatter.
 */
package com.dravivo.integration.model

import com.dravivo.integration.util.NumericFormatter.formatInt

case class IntValue(i: Int) extends NumericValue {

  override def asJava: AnyRef = i: java.lang.Integer

  override def mkString: String = formatInt(i)

}

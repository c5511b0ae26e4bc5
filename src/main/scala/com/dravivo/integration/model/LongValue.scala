/*
 * Wraps a Long, boxed for Java, and formats it with the shared long formatter.
 */
package com.dravivo.integration.model

import com.dravivo.integration.util.NumericFormatter.formatLong

case class LongValue(l: Long) extends NumericValue {

  override def asJava: AnyRef = l: java.lang.Long

  override def mkString: String = formatLong(l)

}

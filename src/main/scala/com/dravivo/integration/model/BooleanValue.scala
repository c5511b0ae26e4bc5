/*
 * Wraps a Boolean, boxed for Java, whose text is true or false.
 */
package com.dravivo.integration.model

case class BooleanValue(b: Boolean) extends PrimitiveValue {

  override def asJava: AnyRef = b: java.lang.Boolean

  override def mkString: String = String.valueOf(b)

}

/*
 * Wraps plain text, which is both its Java form and its string form.
 */
package com.dravivo.integration.model

case class StringValue(s: String) extends PrimitiveValue {

  override def asJava: AnyRef = s

  override def mkString: String = s

}

/*
 * Expression type that identifies an enumeration solely by its name string.
 */
package com.dravivo.integration.odata.publish.uriparser

case class EnumerationExpressionType(val enumeration: String) extends ExpressionType

/*
 * Declares Count, an Expression node with no fields, so two Count() values compare equal.
 */
package com.dravivo.integration.model.odata

case class Count() extends Expression

/*
 * Binary node that joins two expressions under the operator string "||".
 */
package com.dravivo.integration.model.odata

case class OrExp(left: Expression, right: Expression) extends BinaryExpression("||")

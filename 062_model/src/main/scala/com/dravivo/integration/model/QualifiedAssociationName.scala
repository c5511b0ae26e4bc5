package com.dravivo.integration.model

/** An association's name with its module, e.g. Shop.OrderLine_Order; toString gives it as written. */
case class QualifiedAssociationName(value: String) {
  override def toString: String = value
}

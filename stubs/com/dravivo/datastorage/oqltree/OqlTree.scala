// Host stand-in: the base of the host's OQL query tree and its data types (see README, "Host stand-in").
package com.dravivo.datastorage.oqltree

package types {
  object DataTypes {
    sealed trait DataType
    case object Integer extends DataType
    case object Long extends DataType
    case object Float extends DataType
    case class Decimal() extends DataType
    case object String extends DataType
    case object Boolean extends DataType
    case object DateTime extends DataType
    case object Unknown extends DataType

    def of(value: Any): DataType = value match {
      case _: Int | _: java.lang.Integer => Integer
      case _: scala.Long | _: java.lang.Long => Long
      case _: BigDecimal | _: java.math.BigDecimal | _: Double | _: Float => Decimal()
      case _: java.lang.String => String
      case _: scala.Boolean | _: java.lang.Boolean => Boolean
      case _: java.util.Date => DateTime
      case _ => Unknown
    }
  }
}

package expressions {
  import types.DataTypes

  /** A node of a query: an expression, a clause or a relation. Transforms rebuild a tree of them. */
  trait Node extends Product

  trait Expression extends Node {
    def dataType: DataTypes.DataType = DataTypes.Unknown
  }
}

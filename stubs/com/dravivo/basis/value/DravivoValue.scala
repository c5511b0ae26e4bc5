// Host stand-in: the values that microflows, variables and members hold (see README, "Host stand-in").
package com.dravivo.basis.value

import java.io.InputStream
import java.util.Date

import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}

import scala.jdk.CollectionConverters._

abstract class DravivoValue {
  /** The value as the Java API holds it (an object, a list, a String, a boxed number, ...). */
  def javaValue: AnyRef

  def javaValue(dataType: DataTypeEnum): AnyRef = javaValue

  def get: AnyRef = javaValue

  def toOption: Option[DravivoValue] = Some(this)
}

object DravivoValue {
  val empty: DravivoValue = EmptyValue

  def toObject(value: DravivoValue): Option[IDravivoObject] = value match {
    case ObjectValue(o, _) => Option(o)
    case _ => None
  }

  /** The value of a Java object as the Java API holds it. */
  def apply(value: Any): DravivoValue = value match {
    case null | None => EmptyValue
    case v: DravivoValue => v
    case o: IDravivoObject => ObjectValue(o)
    case l: java.util.List[_] => ListValue(l.asScala.toList.map(_.asInstanceOf[IDravivoObject]))
    case other => PrimitiveValue(other).getOrElse(throw new IllegalArgumentException(s"No value for $other"))
  }
}

case object EmptyValue extends DravivoValue {
  def javaValue: AnyRef = null
  override def toOption: Option[DravivoValue] = None
}

case class ObjectValue(value: IDravivoObject, changed: Boolean = false) extends DravivoValue {
  def javaValue: AnyRef = value
}

object ObjectValue {
  def of(value: IDravivoObject): ObjectValue = ObjectValue(value)
}

case class ListValue(value: java.util.List[IDravivoObject]) extends DravivoValue {
  def javaValue: AnyRef = value
}

object ListValue {
  def apply(value: List[IDravivoObject]): ListValue = new ListValue(new java.util.ArrayList(value.asJava))
}

case class IdentifierValue(value: IDravivoIdentifier) extends DravivoValue {
  def javaValue: AnyRef = value
}

abstract class PrimitiveValue extends DravivoValue {
  def stringValue: String = String.valueOf(javaValue)

  def get(dataType: DataTypeEnum): AnyRef = javaValue(dataType)

  def mkString(): String = stringValue
}

object PrimitiveValue {
  def apply(value: Any): Option[PrimitiveValue] = Option(value).collect {
    case v: PrimitiveValue => v
    case s: String => StringValue(s)
    case b: java.lang.Boolean => BooleanValue(b)
    case i: java.lang.Integer => LongValue(i.toLong) // the host holds an Integer as a LongValue
    case l: java.lang.Long => LongValue(l)
    case d: java.math.BigDecimal => new DecimalValue(d)
    case d: BigDecimal => new DecimalValue(d.bigDecimal)
    case d: Date => DateTimeValue(d)
    case s: InputStream => new BinaryValue(s)
  }
}

case class StringValue(value: String) extends PrimitiveValue {
  def javaValue: AnyRef = value
}

object StringValue {
  def of(value: String): StringValue = StringValue(value)
}

case class BooleanValue(value: Boolean) extends PrimitiveValue {
  def javaValue: AnyRef = java.lang.Boolean.valueOf(value)
}

case class IntegerValue(value: Int) extends PrimitiveValue {
  def javaValue: AnyRef = Integer.valueOf(value)
}

case class LongValue(value: Long) extends PrimitiveValue {
  def javaValue: AnyRef = java.lang.Long.valueOf(value)
  override def javaValue(dataType: DataTypeEnum): AnyRef =
    if (dataType == DataTypeEnum.Integer) Integer.valueOf(value.toInt) else javaValue
}

case class DateTimeValue(value: Date) extends PrimitiveValue {
  def javaValue: AnyRef = value
  override def toString: String = value.toInstant.toString
}

object DateTimeValue {
  def of(value: Date): DateTimeValue = DateTimeValue(value)
}

case class EnumerationValue(value: EnumerationValue.Key) extends PrimitiveValue {
  def javaValue: AnyRef = value.getIdentifier
}

object EnumerationValue {
  case class Key(getIdentifier: String)
}

/** `value()` is called with and without parentheses, so it is a Java-style method. */
class DecimalValue(v: java.math.BigDecimal) extends PrimitiveValue {
  def value(): java.math.BigDecimal = v
  def javaValue: AnyRef = v
  override def stringValue: String = v.toPlainString
  override def equals(o: Any): Boolean = o match { case d: DecimalValue => d.value() == v case _ => false }
  override def hashCode: Int = v.hashCode
}

object DecimalValue {
  def apply(v: java.math.BigDecimal): DecimalValue = new DecimalValue(v)
  def unapply(d: DecimalValue): Option[java.math.BigDecimal] = Some(d.value())
}

class BinaryValue(v: InputStream) extends PrimitiveValue {
  def value(): InputStream = v
  def javaValue: AnyRef = v
}

object BinaryValue {
  def apply(v: InputStream): BinaryValue = new BinaryValue(v)
  def unapply(b: BinaryValue): Option[InputStream] = Some(b.value())
}

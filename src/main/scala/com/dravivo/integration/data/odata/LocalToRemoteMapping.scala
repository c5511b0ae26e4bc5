/*
 * Parses remote key values from strings into typed wrappers, and declares how lists of such
 * composite keys map to and from local Long ids. WrappedKeyPart.apply picks one of five wrapper
 * cases from the value parsed for the given data type. asMemberDataType maps each case back to a
 * storage member type.
 */
package com.dravivo.integration.data.odata

import com.dravivo.datastorage.model.{MemberDataType, Model}
import com.dravivo.integration.model._
import com.dravivo.systemwideinterfaces.core.{IContext, IDataType}

final case class IntWrappedKeyPart(val value: Int) extends WrappedKeyPart
final case class LongWrappedKeyPart(val value: Long) extends WrappedKeyPart
final case class StringWrappedKeyPart(val value: String) extends WrappedKeyPart
final case class BoolWrappedKeyPart(val value: Boolean) extends WrappedKeyPart
final case class DecimalWrappedKeyPart(val value: BigDecimal) extends WrappedKeyPart

sealed trait WrappedKeyPart {
  val value: Any
}

object WrappedKeyPart {
  def apply(dataType: IDataType, value: String): WrappedKeyPart = {
    // Option turns a null string into None. A None result, a parse failure or any other value type
    // reaches the last case and throws.
    PrimitiveValue.fromString(Option(value), dataType) match {
      case scala.util.Success(Some(LongValue(i)))    => LongWrappedKeyPart(i)
      case scala.util.Success(Some(IntValue(i)))     => IntWrappedKeyPart(i)
      case scala.util.Success(Some(StringValue(s)))  => StringWrappedKeyPart(s)
      case scala.util.Success(Some(BooleanValue(b))) => BoolWrappedKeyPart(b)
      case scala.util.Success(Some(BigDecimalValue(d))) =>
        DecimalWrappedKeyPart(d)
      case f => throw new Exception(s"Key of type $f is not supported")
    }
  }

  def asMemberDataType(arg: WrappedKeyPart): Option[MemberDataType] = {
    arg match {
      case _: IntWrappedKeyPart     => Some(MemberDataType.Integer())
      case _: LongWrappedKeyPart    => Some(MemberDataType.Long())
      // String keys get a maximum length of Int.MaxValue.
      case _: StringWrappedKeyPart  => Some(MemberDataType.String(Some(Int.MaxValue)))
      case _: BoolWrappedKeyPart    => Some(MemberDataType.Boolean())
      case _: DecimalWrappedKeyPart => Some(MemberDataType.Decimal())
    }
  }
}

trait LocalToRemoteMapping {
  type KeyWithName = (String, WrappedKeyPart)
  /**
   * Parts keep their order, for example Seq(("Id", IntWrappedKeyPart(7))).
   */
  type Key = Seq[KeyWithName]

  def remoteToLocalIdentifiers(entity: String, remoteKeys: Seq[Key]): Seq[Long]
  def localToRemoteIdentifiers(
      entity: Model.ModelEntityType,
      localKeys: Seq[Long],
      context: IContext
  ): Seq[Key]
}

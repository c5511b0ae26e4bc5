/*
 * Turns a key value given as text into a typed key part. The text is parsed by the column's data
 * type, and the parsed value's class picks the key part class.
 */
package com.dravivo.integration.data.odata.transformer

import com.dravivo.basis.connectionbus.handler.{BooleanKeyPart, DecimalKeyPart, IntegerKeyPart, KeyPart, LongKeyPart, StringKeyPart}
import com.dravivo.basis.value.{BooleanValue, DecimalValue, LongValue, StringValue}
import com.dravivo.integration.util.DravivoValueUtil
import com.dravivo.systemwideinterfaces.core.IDataType

import scala.util.Success

object CreateKeyPart {
  def apply(dataType: IDataType, value: String): KeyPart = {
    DravivoValueUtil.fromString(Option(value), dataType) match {
      case Success(Some(v: LongValue)) =>
        val l = v.value
        // Integer columns also parse to a LongValue here, so the declared type decides between an
        // Int key part and a Long one.
        if (dataType.getType == IDataType.DataTypeEnum.Integer) {
          new IntegerKeyPart(l.toInt)
        } else {
          new LongKeyPart(l)
        }
      case Success(Some(v: StringValue)) =>
        new StringKeyPart(v.value)
      case Success(Some(v: BooleanValue)) =>
        new BooleanKeyPart(v.value)
      case Success(Some(v: DecimalValue)) =>
        DecimalKeyPart(v.value)
      // A failed parse, an empty result and any other value type all end here and throw.
      case t => throw new Exception(s"Key of type $t is not supported")
    }
  }
}

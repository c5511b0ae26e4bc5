// Host stand-in: data types of microflow parameters, variables and attributes (see README, "Host stand-in").
package com.dravivo.basis.util

import java.math.BigDecimal
import java.text.SimpleDateFormat

import com.dravivo.systemwideinterfaces.core.IDataType
import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum

case class DataType(dataTypeEnum0: DataTypeEnum, objectType0: Option[String] = None, list: Boolean = false,
                    useMimeDecoderForBase64: Boolean = false, enumValues: Seq[String] = Nil) extends IDataType {
  def dataTypeEnum(): DataTypeEnum = dataTypeEnum0
  def objectType(): Option[String] = objectType0
  def getType: DataTypeEnum = dataTypeEnum0
  def isList: Boolean = list
  def isDravivoObject: Boolean = dataTypeEnum0 == DataTypeEnum.Object
  def isNothing: Boolean = dataTypeEnum0 == DataTypeEnum.Nothing
  def getObjectType: String = objectType0.orNull
  def getEnumeration: IDataType.IEnumeration = new IDataType.IEnumeration {
    def getEnumValues: java.util.Map[String, _] = scala.jdk.CollectionConverters.MapHasAsJava(enumValues.map(k => k -> k).toMap).asJava
  }

  /** The type as the model writes it, e.g. "Integer" or "List of Shop.Order". */
  override def toString: String = (dataTypeEnum0, objectType0) match {
    case (_, Some(entity)) => if (list) "List of " + entity else entity
    case (DataTypeEnum.Datetime, _) => "DateTime"
    case (t, _) => t.name
  }

  def parseValueFromString(value: String): AnyRef = if (value == null) null else dataTypeEnum0 match {
    case DataTypeEnum.Integer => Integer.valueOf(value.trim)
    case DataTypeEnum.Long | DataTypeEnum.AutoNumber => java.lang.Long.valueOf(value.trim)
    case DataTypeEnum.Decimal => new BigDecimal(value.trim)
    case DataTypeEnum.Boolean => java.lang.Boolean.valueOf(value.trim)
    case DataTypeEnum.Datetime => DataType.parseDate(value.trim)
    case _ => value
  }
}

object DataType {
  val long_ : DataType = DataType(DataTypeEnum.Long)

  /** A type as the model writes it: "String", "Integer", ..., "Module.Entity" or "List of Module.Entity". */
  def fromString(name: String): DataType = name match {
    case null | "" | "Nothing" => DataType(DataTypeEnum.Nothing)
    case n if n.startsWith("List of ") => DataType(DataTypeEnum.Object, Some(n.stripPrefix("List of ")), list = true)
    case "DateTime" => DataType(DataTypeEnum.Datetime)
    case "Enum" => DataType(DataTypeEnum.Enumeration)
    case n => DataTypeEnum.values.find(_.name == n).map(DataType(_)).getOrElse(DataType(DataTypeEnum.Object, Some(n)))
  }

  def parseDate(value: String): java.util.Date =
    scala.util.Try(java.util.Date.from(java.time.OffsetDateTime.parse(value).toInstant))
      .orElse(scala.util.Try(java.util.Date.from(java.time.Instant.parse(value))))
      .getOrElse(new SimpleDateFormat("yyyy-MM-dd").parse(value))
}

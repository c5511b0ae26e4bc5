/*
 * Turns a model description of one OData key part into a value holding its name, remote type and
 * two matching type descriptors. The model's attribute type is mapped twice, once to a runtime
 * data type enum and once to a storage member type, and both mappings accept the same five
 * attribute kinds.
 */
package com.dravivo.integration.data.odata

import com.dravivo.basis.component._
import com.dravivo.basis.util.DataType
import com.dravivo.datastorage.model.MemberDataType
import com.dravivo.integration.model.rest.ModelODataKeyPart
import com.dravivo.model.domainmodels._
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IDataType

object ODataKeyPart {
  /**
   * Throws DravivoRuntimeException for any key type other than Long, Integer, String, Boolean or
   * Decimal.
   */
  def apply(model: ModelODataKeyPart, component: LocalComponent): ODataKeyPart = {
    // Arguments evaluate left to right, so an unsupported type fails inside dataTypeEnum before
    // memberDataType runs.
    ODataKeyPart(model.name, dataType(dataTypeEnum(model.`type`), component), memberDataType(model.`type`), model.remoteType)
  }

  private def dataType(dataTypeEnum: IDataType.DataTypeEnum, component: LocalComponent): DataType = {
    // The Base64 decoder choice comes from the component's runtime configuration, not from the
    // model.
    DataType(dataTypeEnum, useMimeDecoderForBase64 = component.runtimeConfiguration().useMimeDecoderForBase64)
  }

  private def dataTypeEnum(attributeType: ModelAttributeType): IDataType.DataTypeEnum = {
    attributeType match {
      case _: ModelLongAttributeType    => IDataType.DataTypeEnum.Long
      case _: ModelIntegerAttributeType => IDataType.DataTypeEnum.Integer
      case _: ModelStringAttributeType  => IDataType.DataTypeEnum.String
      case _: ModelBooleanAttributeType => IDataType.DataTypeEnum.Boolean
      case _: ModelDecimalAttributeType => IDataType.DataTypeEnum.Decimal
      case _ => throw new DravivoRuntimeException(s"Key of type $attributeType is not supported")
    }
  }

  private def memberDataType(attributeType: ModelAttributeType) = {
    attributeType match {
      case _: ModelLongAttributeType    => MemberDataType.Long()
      case _: ModelIntegerAttributeType => MemberDataType.Integer()
      // A length of 40 yields Some(40); a length of zero or below leaves the length unset as None.
      case stringAttribute: ModelStringAttributeType  => MemberDataType.String(if (stringAttribute.length() > 0) Some(stringAttribute.length()) else None)
      case _: ModelBooleanAttributeType => MemberDataType.Boolean()
      case _: ModelDecimalAttributeType => MemberDataType.Decimal()
      case _ => throw new DravivoRuntimeException(s"Key of type $attributeType is not supported")
    }
  }
}

/**
 * Name and remote type are copied unchanged from the model.
 */
case class ODataKeyPart(name: String, dataType: IDataType, memberDataType: MemberDataType, remoteType: String)

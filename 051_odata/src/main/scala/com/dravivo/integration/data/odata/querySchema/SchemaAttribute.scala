package com.dravivo.integration.data.odata.querySchema

import com.dravivo.systemwideinterfaces.core.IDataType
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive

case class SchemaValueAttribute(name: String, metaPrimitive: Option[IMetaPrimitive], remoteName: String, dataType: IDataType) extends SchemaAttribute {
  override def isIdAttribute: Boolean = false
}

/**
 * Unlike value attributes this has no remote name; isIdAttribute tells the two apart.
 */
case class SchemaIdAttribute(name: String, metaPrimitive: Option[IMetaPrimitive], dataType: IDataType) extends SchemaAttribute {
  override def isIdAttribute: Boolean = true
}

/*
 * Builds the query schema's view of one attribute of an entity type. The factory looks up the
 * attribute's remote name in the OData entity and falls back to the local name when there is no
 * match. It also looks up the meta primitive. It returns an id attribute typed as long, or a value
 * attribute that carries the remote name and the data type the core creates for it.
 */
package com.dravivo.integration.data.odata.querySchema

import com.dravivo.basis.util.DataType
import com.dravivo.core.internal.ICore
import com.dravivo.datastorage.model.Model._
import com.dravivo.integration.data.odata.ODataEntity
import com.dravivo.systemwideinterfaces.core.IDataType
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive

object SchemaAttribute {
  def apply(
             attribute: ModelAttributeType,
             entityType: ModelEntityType,
             oDataEntity: ODataEntity,
             core: ICore): SchemaAttribute = {
    val entityName = entityType.name
    val attributeName = attribute.name
    // An OData attribute matches when its attribute contains the qualified name
    // "Entity.attribute", for example "Customer.Name".
    val remoteName = oDataEntity.attributes
      .collectFirst { case oDataAttribute if oDataAttribute.attribute.contains(s"$entityName.$attributeName") => oDataAttribute.name }
      .getOrElse(attributeName)
    // Option turns a null meta primitive into None.
    val metaPrimitive = Option(core.getMetaPrimitive(s"$entityName.$attributeName"))

    if (attribute.isIdAttribute) {
      // An id attribute always has the long data type and carries no remote name.
      SchemaIdAttribute(attributeName, metaPrimitive, DataType.long_)
    } else {
      SchemaValueAttribute(attributeName, metaPrimitive, remoteName, core.createDataType(entityName, attributeName))
    }
  }
}

trait SchemaAttribute {
  val name: String
  val metaPrimitive: Option[IMetaPrimitive]
  val dataType: IDataType
  def isIdAttribute: Boolean
}

case class SchemaValueAttribute(name: String, metaPrimitive: Option[IMetaPrimitive], remoteName: String, dataType: IDataType) extends SchemaAttribute {
  override def isIdAttribute: Boolean = false
}

case class SchemaIdAttribute(name: String, metaPrimitive: Option[IMetaPrimitive], dataType: IDataType) extends SchemaAttribute {
  override def isIdAttribute: Boolean = true
}

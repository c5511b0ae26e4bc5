/*
 * Builds schema attributes for OData queries: a meta object yields a single long ID attribute,
 * while a query definition yields one attribute per projected model attribute.
 */
package com.dravivo.integration.data.odata.querySchema

import com.dravivo.basis.util.DataType
import com.dravivo.core.internal.ICore
import com.dravivo.datastorage.model.Model._
import com.dravivo.datastorage.query.QueryDef
import com.dravivo.datastorage.query.resolved.ResolvedAttribute
import com.dravivo.integration.data.odata.ODataEntity
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject

object SchemaAttributes {
  /**
   * The ID primitive is looked up as "<entity>.ID" and wrapped in Option because the lookup may
   * return null.
   */
  def apply(metaObject: IMetaObject, oDataEntity: ODataEntity, core: ICore): List[SchemaAttribute] = {
    val entityName = metaObject.getName
    val metaPrimitive = Option(core.getMetaPrimitive(s"$entityName.ID"))
    List(SchemaIdAttribute("ID", metaPrimitive, DataType.long_))
  }

  def apply(objectQuery: QueryDef, oDataEntity: ODataEntity, core: ICore): List[SchemaAttribute] = {
    objectQuery.query.projections.collect {
      // Projections that are not model attributes, or that lack a resolved path or origin, are
      // skipped.
      case attribute: ResolvedAttribute if attribute.member.isInstanceOf[ModelAttributeType] &&
        attribute.resolvedPath != null && attribute.resolvedPath.origin != null =>
        SchemaAttribute(attribute.member.asInstanceOf[ModelAttributeType], attribute.resolvedPath.origin.entityType, oDataEntity, core)
    }
  }
}

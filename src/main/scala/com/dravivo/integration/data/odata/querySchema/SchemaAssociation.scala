package com.dravivo.integration.data.odata.querySchema

import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation

/** An association of a query and its navigation property, with the schema of the objects it reaches. */
case class SchemaAssociation(metaAssociation: IMetaAssociation, remoteName: String, schemaEntity: SchemaEntity) {
  def name: String = metaAssociation.getName
}

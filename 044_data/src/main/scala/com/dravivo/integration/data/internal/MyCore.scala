/*
 * Wraps Core lookups and factories as trait methods, so a class that mixes it in reaches meta
 * objects, primitives, identifiers and data types through one forwarding call each.
 */
package com.dravivo.integration.data.internal

import com.dravivo.core.Core
import com.dravivo.systemwideinterfaces.core.{IDataType, IDravivoIdentifier}
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive

trait MyCore {
  /**
   * Only the meta object's Short id is returned; the object itself is not kept.
   */
  def getEntityId(metaObjectName: String): Short = Core.getMetaObject(metaObjectName).getId

  def createDravivoIdentifier(guid: Long): IDravivoIdentifier = Core.createDravivoIdentifier(guid)

  def getMetaPrimitive(qualifiedAttributeName: String): IMetaPrimitive = Core.getMetaPrimitive(qualifiedAttributeName)

  def createDataType(entityName: String, attributeName: String): IDataType = Core.createDataType(entityName, attributeName)
}

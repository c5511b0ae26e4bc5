// Host stand-in: the core as the older API names it (see README, "Host stand-in").
package com.dravivo.core.internal

import com.dravivo.systemwideinterfaces.core.IDataType
import com.dravivo.systemwideinterfaces.core.meta.{IMetaObject, IMetaPrimitive}

trait ICore {
  def getMetaObject(entity: String): IMetaObject
  def getMetaPrimitive(qualifiedAttribute: String): IMetaPrimitive
  def isSubClassOf(superEntity: String, entity: String): Boolean
  def createDataType(entity: String, attribute: String): IDataType
}

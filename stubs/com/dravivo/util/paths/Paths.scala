// Host stand-in: paths of model members (see README, "Host stand-in").
package com.dravivo.util.paths

object Paths {
  /** The attribute's own name of a qualified attribute ("Module.Entity.Attribute" gives "Attribute"). */
  def getAttributeName(qualifiedAttribute: String): String = qualifiedAttribute.split('.').last
}

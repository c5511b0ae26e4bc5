// Host stand-in: the validation feedback a microflow gave on an object (see README, "Host stand-in").
package com.dravivo.core.objectmanagement

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

/** Messages by member name, for one object. */
class DataValidationInfo(id: IDravivoIdentifier, fields: java.util.Map[String, String]) {
  def guid(): IDravivoIdentifier = id
  def errorFields(): java.util.Map[String, String] = fields
}

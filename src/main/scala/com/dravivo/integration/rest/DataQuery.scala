/*
 * Builds an XPath query for one entity from at most one parameter pair, for example
 * "//Order[id='5']".
 */
package com.dravivo.integration.rest

import com.dravivo.systemwideinterfaces.core.meta.IMetaObject

class DataQuery(val entity: IMetaObject, val limit: Int, parameters: Map[String, String] = Map()) extends RestQuery {

  def getXpathQuery: String = {
    if (parameters.nonEmpty) {
      val (key, value) = parameters.head
      s"//${entity.getName}[$key='$value']"
    } else {
      s"//${entity.getName}"
    }
  }

  /**
   * True whenever an "id" key exists.
   */
  def isUniqueResult: Boolean = parameters.contains("id")
}

/*
 * Holds reserved marker paths for a parameter and a parent, and a reserved content name.
 */
package com.dravivo.integration.mapping

import com.dravivo.integration.model.QName

object KnownPaths {

  val `(parameter)`: Path = Path.fromFullPath("(parameter)")

  val `(parent)`: Path = Path.fromFullPath("(parent)")

  val `(content)`: QName = QName("(content)")

}

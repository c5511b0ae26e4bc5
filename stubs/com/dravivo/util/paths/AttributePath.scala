// Host stand-in: attribute paths of the model (see README, "Host stand-in").
package com.dravivo.util.paths

object AttributePath {
  /** The attribute's own name: the last part of "Module.Entity.Attribute". */
  def attributeName(path: String): String = if (path == null) null else path.substring(path.lastIndexOf('.') + 1)
}

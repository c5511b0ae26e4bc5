/*
 * Describes a mapping element by its path and whether it has to be present.
 */
package com.dravivo.integration.importer.mapping

import com.dravivo.integration.mapping.Path

trait Element {
  val path: Path
  val mustOccur: Boolean
}

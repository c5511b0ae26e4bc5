/*
 * Models how many objects an export receives: none, a single object, or a list of them.
 */
package com.dravivo.integration.exporter

import com.dravivo.systemwideinterfaces.core.IDravivoObject

abstract class ExportArgument
case object NoObject extends ExportArgument
case class OneObject(dravivoObject: IDravivoObject) extends ExportArgument
case class ManyObjects(dravivoObjects: List[IDravivoObject]) extends ExportArgument

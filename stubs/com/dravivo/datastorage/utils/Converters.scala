// Host stand-in: conversions between the integration's and the data storage's types (see README,
// "Host stand-in").
package com.dravivo.datastorage.utils

import com.dravivo.datastorage.{ExecutionContext, Row}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

class Converters {
  def asExecutionContext(context: IContext): ExecutionContext = new ExecutionContext(context)

  def asDravivoObject(context: IContext, row: Row): IDravivoObject = row.obj
}

object Converters extends Converters

/*
 * Keeps a per-run map of named values computed from the frame's child mappings. runAndStore fills
 * the map, and hasValue, valueOf and getValues read it back, so reads only see names that earlier
 * runAndStore calls on the same instance stored.
 */
package com.dravivo

import com.dravivo.core.component.LocalComponent
import com.dravivo.systemwideinterfaces.core.{IContext, IDataType, IDravivoObject}

import scala.collection.JavaConverters._

class ExecutionVariables(component: LocalComponent, obj: IDravivoObject, flag: Boolean, frame: EntityMapping) {

  def getObject: IDravivoObject = obj

  def getFlag: Boolean = flag

  def getFrame: EntityMapping = frame

  def getValues: scala.collection.mutable.Map[String, AnyRef] = values

  private val values: scala.collection.mutable.Map[String, AnyRef] = scala.collection.mutable.Map.empty

  def runAndStore(context: IContext, name: String, s: String, flag: Boolean, flag2: Boolean): Any = {
    // A name without a child mapping is ignored and nothing is stored. With an empty alias the raw
    // string s is stored as it is. Otherwise the alias names a microflow, each of its input
    // parameters gets s converted to that parameter's type, and the microflow's result is stored.
    frame.getChildMappings.get(name) match {
      case null =>
      case mapping =>
        val value = if (mapping.getAlias.isEmpty) {
          s
        } else {
          val dataTypeParameters: java.util.Map[String, IDataType] =
            component.microflowEngine().getMicroflowInputParameterTypes(mapping.getAlias)
          val parametersValues = dataTypeParameters.asScala.map { case (k, v) =>
            k -> ValueConverter.convert(v, s, flag)
          }
          component.core().execute(context, mapping.getAlias, flag2, parametersValues.asJava)
        }
        values += name -> value
    }
  }

  def hasValue(name: String): Boolean = values.contains(name)

  def valueOf(name: String): AnyRef = {
    values.get(name).orNull
  }
}

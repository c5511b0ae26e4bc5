// Host stand-in: a running microflow, its scope of variables and its result (see README, "Host stand-in").
package com.dravivo.modules.microflowengine.microflow

import com.dravivo.basis.value.DravivoValue
import com.dravivo.systemwideinterfaces.core.IContext

import scala.collection.concurrent.TrieMap
import scala.jdk.CollectionConverters._

class Scope {
  private val variables = TrieMap.empty[String, DravivoValue]
  def getVariable(name: String): Option[DravivoValue] = variables.get(name.stripPrefix("$"))
  def setVariable(name: String, value: DravivoValue): Unit = variables.put(name.stripPrefix("$"), value)
  def removeVariable(name: String): Unit = variables.remove(name.stripPrefix("$"))
  def getVariables: java.util.Map[String, DravivoValue] = variables.asJava
}

class Microflow(val name: String, context: IContext, scope: Scope) {
  def getContext: IContext = context
  def getScope: Scope = scope
  def getScopeVariables: java.util.Map[String, DravivoValue] = scope.getVariables
}

trait ReturnValue

class Result(val value: Option[DravivoValue]) extends ReturnValue

object Result {
  val empty: Result = new Result(None)
}

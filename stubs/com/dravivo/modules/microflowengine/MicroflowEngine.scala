// Host stand-in: runs a microflow of the app model as its list of actions over one scope (an
// integration action through the factory registered for its model type), or a microflow that the
// app gives as a Scala function with declared parameter and return types (see README, "Host stand-in").
package com.dravivo.modules.microflowengine

import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.util.DataType
import com.dravivo.basis.value._
import com.dravivo.languages.Expressions
import com.dravivo.model.microflows._
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionRegistry
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result, Scope}
import com.dravivo.systemwideinterfaces.core.{IContext, IDataType}

import scala.collection.concurrent.TrieMap
import scala.jdk.CollectionConverters._

class MicroflowEngine(core: InternalCore, registry: MicroflowActionRegistry) {

  case class FunctionMicroflow(parameters: Seq[(String, IDataType)], returnType: IDataType,
                               run: (IContext, Map[String, DravivoValue]) => DravivoValue)

  private val functions = TrieMap.empty[String, FunctionMicroflow]

  def register(name: String, parameters: Seq[(String, IDataType)], returnType: IDataType)
              (run: (IContext, Map[String, DravivoValue]) => DravivoValue): Unit =
    functions.put(name, FunctionMicroflow(parameters, returnType, run))

  private def model(name: String): Option[ModelMicroflow] = core.component.store().microflows.get(name)

  def exists(name: String): Boolean = functions.contains(name) || model(name).isDefined

  def getMicroflowInputParameterTypes(name: String): Map[String, IDataType] =
    functions.get(name).map(_.parameters.toMap)
      .orElse(model(name).map(_.parameters.map(p => p.name -> (DataType.fromString(p.dataType): IDataType)).toMap))
      .getOrElse(throw new MicroflowException(null, s"Microflow '$name' does not exist"))

  def getMicroflowReturnType(name: String): IDataType =
    functions.get(name).map(_.returnType)
      .orElse(model(name).map(m => DataType.fromString(m.returnType.orNull)))
      .getOrElse(throw new MicroflowException(null, s"Microflow '$name' does not exist"))

  /** Runs a microflow with its arguments by parameter name; answers its return value. */
  def execute(context: IContext, name: String, arguments: Map[String, DravivoValue]): DravivoValue =
    functions.get(name) match {
      case Some(f) => f.run(context, arguments)
      case None =>
        val mf = model(name).getOrElse(throw new MicroflowException(context, s"Microflow '$name' does not exist"))
        val scope = new Scope
        mf.parameters.foreach(p => scope.setVariable(p.name, arguments.getOrElse(p.name, EmptyValue)))
        // $currentUser: the System.User of the context's session (empty for the system and guests).
        scope.setVariable("currentUser", context match {
          case c: com.dravivo.basis.action.Context => c.getCurrentUserObjectOpt.map(ObjectValue(_)).getOrElse(EmptyValue)
          case _ => EmptyValue
        })
        val microflow = new Microflow(name, context, scope)
        mf.actions.foreach(run(microflow, _))
        mf.returnValue.map(evaluate(microflow, _)).getOrElse(EmptyValue)
    }

  def evaluate(microflow: Microflow, expression: String): DravivoValue =
    Expressions.evaluate(expression, microflow.getContext, microflow.getScope.getVariable,
      n => core.component.configuration.get("constants." + n))

  private def run(microflow: Microflow, action: ModelMicroflowAction): Unit = action match {
    case a: ModelCreateVariableAction => microflow.getScope.setVariable(a.variableName, evaluate(microflow, a.value))
    case a: ModelCreateObjectAction =>
      val o = core.instantiate(microflow.getContext, a.entity)
      // An attribute gets the value in its own type (a number literal into an Integer attribute).
      a.members.foreach(m => o.setValue(microflow.getContext, m.member,
        if (core.getMetaPrimitive(a.entity + "." + m.member) == null) evaluate(microflow, m.value).javaValue
        else evaluate(microflow, m.value).javaValue(core.createDataType(a.entity, m.member).getType)))
      if (a.commit) core.commit(microflow.getContext, o)
      microflow.getScope.setVariable(a.variableName, ObjectValue(o))
    case a: ModelRetrieveAction =>
      val Constraint = """\[\s*([\w.]+)\s*=\s*(.+)\]""".r
      val found = core.store.all(a.entity).filter(o => a.xPathConstraint.forall { case Constraint(member, value) =>
        o.getValue(microflow.getContext, member) == evaluate(microflow, value).javaValue })
      microflow.getScope.setVariable(a.variableName,
        if (a.range.contains("First")) found.headOption.map(ObjectValue(_)).getOrElse(EmptyValue) else ListValue(found.toList))
    case other =>
      registry.create(other).getOrElse(throw new MicroflowException(microflow.getContext,
        s"No action is registered for ${other.getClass.getSimpleName}")).execute(microflow) match {
        case _: Result =>
        case _ =>
      }
  }
}

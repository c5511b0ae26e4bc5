// Host stand-in: microflows of the app model, with the few host actions the example uses
// (see README, "Host stand-in").
package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage._

trait ModelMicroflowAction extends ModelElement

trait ModelExpressionBasedCodeActionParameterValue extends ModelElement

case class ModelMicroflowParameter(id: UUID, @ModelProperty(name = "Name") name: String,
                                   @ModelProperty(name = "Type") dataType: String, container: LazyContainer) extends ModelElement

object ModelMicroflowParameter {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelMicroflowParameter =
    new ModelMicroflowParameter(id, data("Name"), data("Type"), container)
}

/** A microflow: its actions run in order over one scope; `ReturnValue` is an expression. */
case class ModelMicroflow(id: UUID,
                          @ModelProperty(name = "Name") name: String,
                          @ModelProperty(name = "QualifiedName") qualifiedName: String,
                          @ModelProperty(name = "Parameters", elementType = classOf[ModelMicroflowParameter]) parameters: IndexedSeq[ModelMicroflowParameter],
                          @ModelProperty(name = "ReturnType") returnType: Option[String],
                          @ModelProperty(name = "Actions", elementType = classOf[ModelMicroflowAction]) actions: IndexedSeq[ModelMicroflowAction],
                          @ModelProperty(name = "ReturnValue") returnValue: Option[String],
                          @ModelProperty(name = "AllowedUserRoles", elementType = classOf[String]) allowedUserRoles: IndexedSeq[String],
                          @ModelProperty(name = "ApplyEntityAccess") applyEntityAccess: Boolean,
                          container: LazyContainer) extends ModelDocument {
  /** The user roles allowed to run this microflow. */
  def getModelerAllowedUserRoles: java.util.Collection[String] = scala.jdk.CollectionConverters.SeqHasAsJava(allowedUserRoles).asJava
}

object ModelMicroflow {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelMicroflow =
    new ModelMicroflow(id, data("Name"), data("QualifiedName"), data("Parameters"), data("ReturnType"), data("Actions"),
      data("ReturnValue"), data("AllowedUserRoles"), data("ApplyEntityAccess"), container)
}

/** Host action: sets a variable to the value of an expression. */
case class ModelCreateVariableAction(id: UUID, @ModelProperty(name = "VariableName") variableName: String,
                                     @ModelProperty(name = "Value") value: String, container: LazyContainer) extends ModelMicroflowAction

object ModelCreateVariableAction {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelCreateVariableAction =
    new ModelCreateVariableAction(id, data("VariableName"), data("Value"), container)
}

case class ModelMemberChange(id: UUID, @ModelProperty(name = "Member") member: String,
                             @ModelProperty(name = "Value") value: String, container: LazyContainer) extends ModelElement

object ModelMemberChange {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelMemberChange =
    new ModelMemberChange(id, data("Member"), data("Value"), container)
}

/** Host action: creates an object, sets its members from expressions and, if asked, commits it. */
case class ModelCreateObjectAction(id: UUID, @ModelProperty(name = "Entity") entity: String,
                                   @ModelProperty(name = "VariableName") variableName: String,
                                   @ModelProperty(name = "Members", elementType = classOf[ModelMemberChange]) members: IndexedSeq[ModelMemberChange],
                                   @ModelProperty(name = "Commit") commit: Boolean, container: LazyContainer) extends ModelMicroflowAction

object ModelCreateObjectAction {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelCreateObjectAction =
    new ModelCreateObjectAction(id, data("Entity"), data("VariableName"), data("Members"), data("Commit"), container)
}

/**
 * Host action: retrieves the objects of an entity (committed ones) into a list variable; an XPath
 * constraint "[Member = expression]" keeps those whose member equals the expression's value, and the
 * range "First" gives the first of them as an object variable (empty when none).
 */
case class ModelRetrieveAction(id: UUID, @ModelProperty(name = "Entity") entity: String,
                               @ModelProperty(name = "VariableName") variableName: String,
                               @ModelProperty(name = "XPathConstraint") xPathConstraint: Option[String],
                               @ModelProperty(name = "Range") range: Option[String], container: LazyContainer) extends ModelMicroflowAction

object ModelRetrieveAction {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelRetrieveAction =
    new ModelRetrieveAction(id, data("Entity"), data("VariableName"), data("XPathConstraint"), data("Range"), container)
}

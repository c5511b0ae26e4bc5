// Host stand-in: a string template of the app model, its text and the expressions of its
// arguments (see README, "Host stand-in").
package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.modelstorage._

import scala.jdk.CollectionConverters._

case class ModelTemplateArgument(id: UUID, @ModelProperty(name = "Expression") expression: String,
                                 container: LazyContainer) extends ModelElement {
  def getExpression: String = expression
}

object ModelTemplateArgument {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelTemplateArgument =
    new ModelTemplateArgument(id, data("Expression"), container)
}

case class ModelStringTemplate(id: UUID, @ModelProperty(name = "Text") text: String,
                               @ModelProperty(name = "Arguments", elementType = classOf[ModelTemplateArgument]) arguments: IndexedSeq[ModelTemplateArgument],
                               container: LazyContainer) extends ModelElement {
  def getText: String = text

  def getArguments: java.util.List[ModelTemplateArgument] = arguments.asJava
}

object ModelStringTemplate {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelStringTemplate =
    new ModelStringTemplate(id, data("Text"), data("Arguments"), container)
}

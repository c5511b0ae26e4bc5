/*
 * Microflow action factories that each advertise one model action class and build a runtime action
 * from it. The typed subclass derives that class from a ClassTag and downcasts incoming models
 * before delegating to doCreate.
 */
package com.dravivo.integration.model.microflow

import scala.reflect.ClassTag

import com.dravivo.microflows.{MicroflowAction, MicroflowActionFactory}
import com.dravivo.model.microflows._
import com.dravivo.systemwideinterfaces.DravivoRuntimeException

sealed trait ActionFactory extends MicroflowActionFactory {
  val clazz: Class[_ <: ModelMicroflowAction]
  override def supported: Set[Class[_ <: ModelMicroflowAction]] =
    Set(clazz)
}

abstract class TypedActionFactory[T <: ModelMicroflowAction](implicit classTag: ClassTag[T]) extends ActionFactory {

  val clazz: Class[_ <: ModelMicroflowAction] = classTag.runtimeClass.asInstanceOf[Class[T]]

  def doCreate(model: T): MicroflowAction

  override def create(modelAction: ModelMicroflowAction): MicroflowAction = modelAction match {
    // The implicit ClassTag makes this type pattern check at runtime despite erasure; any other
    // class throws.
    case action: T => doCreate(action)
    case _ => throw new DravivoRuntimeException(
      "createMicroflowAction should not have been called with this type, " +
        "because it was not registered to handle it")
  }
}

// Host stand-in: the registry of microflow action factories (see README, "Host stand-in").
package com.dravivo.modules.microflowengine.actions.impl

import com.dravivo.microflows.{MicroflowAction, MicroflowActionFactory}
import com.dravivo.model.microflows.ModelMicroflowAction

import scala.collection.concurrent.TrieMap

class MicroflowActionRegistry {
  private val factories = TrieMap.empty[Class[_], MicroflowActionFactory]

  def registerMicroflowActionFactory(factory: MicroflowActionFactory): Unit = factory.supported.foreach(factories.put(_, factory))

  def create(model: ModelMicroflowAction): Option[MicroflowAction] = factories.get(model.getClass).map(_.create(model))
}

/*
 * Holds a microflow name and an ordered list of parameter mappings, both filled through their
 * ModelProperty names, and exposes each in a Java form and a Scala form.
 */
package com.dravivo.integration.model.mappings

import com.dravivo.modelstorage.{ModelElement, ModelElementImpl, ModelProperty}

import scala.jdk.CollectionConverters._
import java.util._

class ModelMappingMicroflowCallImpl(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) with ModelMappingMicroflowCall {

  def this(container: ModelElement) = this(null, container)

  @ModelProperty(name = "ParameterMappings", elementType = classOf[ModelMappingMicroflowCallParameter])
  protected var parameterMappingList: List[ModelMappingMicroflowCallParameter] = new ArrayList[ModelMappingMicroflowCallParameter]

  @ModelProperty(name = "Microflow")
  protected var microflowName: String = _

  /**
   * Read-only view over the live list, so later changes to the list show through it.
   */
  override def getParameterMappings: List[ModelMappingMicroflowCallParameter] = Collections.unmodifiableList(parameterMappingList)

  /**
   * Copies the list into an immutable snapshot at call time.
   */
  override def parameterMappings: IndexedSeq[ModelMappingMicroflowCallParameter] = parameterMappingList.asScala.toIndexedSeq

  override def getMicroflow: String = microflowName

  /**
   * A null or empty name gives None, while "Flow" gives Some("Flow").
   */
  override def microflow: Option[String] = Option(microflowName).filter(_.nonEmpty)
}

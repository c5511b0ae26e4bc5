/*
 * A ModelRequestHandling implementation that carries a list of complex parameter mappings. A web
 * service call action can use it for either its request headers or its request body.
 */
package com.dravivo.integration.model.microflows

import java.util
import java.util.UUID

import com.dravivo.modelstorage.{ModelElement, ModelElementImpl, ModelProperty}

class ModelComplexRequestHandling(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) with ModelRequestHandling {
  def this(container: ModelElement) = this(null, container)

  @ModelProperty(name = "ParameterMappings", elementType = classOf[ModelWebServiceOperationComplexParameterMapping])
  protected var parameterMappings: util.List[ModelWebServiceOperationComplexParameterMapping] = new util.ArrayList[ModelWebServiceOperationComplexParameterMapping]()

  def getParameterMappings: util.List[ModelWebServiceOperationComplexParameterMapping] = util.Collections.unmodifiableList(parameterMappings)
}

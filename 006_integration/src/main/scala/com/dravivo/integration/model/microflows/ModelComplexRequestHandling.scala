package com.dravivo.integration.model.microflows

import java.util

import com.dravivo.modelstorage.{ModelElement, ModelProperty}

class ModelComplexRequestHandling(container: ModelElement) extends ModelRequestHandling(container) {
  @ModelProperty(name = "ParameterMappings", elementType = classOf[ModelWebServiceOperationComplexParameterMapping])
  protected var parameterMappings: util.List[ModelWebServiceOperationComplexParameterMapping] = new util.ArrayList[ModelWebServiceOperationComplexParameterMapping]()

  /**
   * Returns a read-only view over the live list. Adding or removing through it throws
   * UnsupportedOperationException.
   */
  def getParameterMappings: util.List[ModelWebServiceOperationComplexParameterMapping] = util.Collections.unmodifiableList(parameterMappings)
}

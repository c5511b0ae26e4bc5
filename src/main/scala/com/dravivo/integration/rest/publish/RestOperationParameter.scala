/*
 * Holds one REST operation parameter in runtime form. The companion builds it from a model
 * parameter: the name and parameter type are copied as they are, and the microflow parameter
 * reference is reduced with splitTakeLast on ".".
 */
package com.dravivo.integration.rest.publish

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.rest.{ModelRestOperationParameter, ModelRestOperationParameterType}
import com.dravivo.integration.util.StringUtil._
import com.dravivo.systemwideinterfaces.core.IDataType

case class RestOperationParameter(
    name: String,
    microflowParameterName: String,
    dataType: IDataType,
    parameterType: ModelRestOperationParameterType
) {}

object RestOperationParameter {
  /**
   * The data type is not copied from the model; the integration's core creates it from the model's
   * data type.
   */
  def apply(modelParameter: ModelRestOperationParameter, integration: InternalIntegration): RestOperationParameter =
    new RestOperationParameter(
      name = modelParameter.name,
      microflowParameterName = modelParameter.microflowParameter.splitTakeLast("."),
      dataType = integration.core.createDataType(modelParameter.dataType),
      parameterType = modelParameter.parameterType
    )
}

/*
 * Describes a REST operation as an immutable model element. The companion apply builds it from
 * three inputs: a keyed ModelData record, an identifier and a container. Each annotated field is
 * read from the record under the name its @ModelProperty annotation gives.
 */
package com.dravivo.integration.model.rest

import java.util.UUID

import com.dravivo.integration.model.microflows.ModelHttpConfiguration
import com.dravivo.modelstorage._

/**
 * Only the annotated fields are model properties. The id and container fields carry no annotation,
 * so the caller supplies them instead of the data record.
 */
case class ModelInteractiveRestOperation(
                                          id: UUID,
                                          @ModelProperty(name = "Name")
                                          name: String,
                                          @ModelProperty(name = "Path")
                                          path: ModelParameterizedValue,
                                          @ModelProperty(name = "Authentication")
                                          authentication: Option[String],
                                          @ModelProperty(name = "HttpConfiguration")
                                          httpConfiguration: ModelHttpConfiguration,
                                          @ModelProperty(name = "RequestHandling")
                                          requestHandling: Option[ModelRequestHandling],
                                          @ModelProperty(name = "Headers", elementType = classOf[ModelHttpHeader])
                                          headers: IndexedSeq[ModelHttpHeader],
                                          container: LazyContainer
                                        ) extends ModelElement

object ModelInteractiveRestOperation {
  /**
   * This overloads the generated apply. The named arguments below select the eight-parameter
   * case-class constructor, because the parameter lists differ.
   */
  def apply(
             id: UUID,
             container: LazyContainer,
             data: ModelData
           ): ModelInteractiveRestOperation = {
    // Each key string must match the @ModelProperty name on its field, so renaming a property
    // means changing both places.
    ModelInteractiveRestOperation(
      id = id,
      name = data("Name"),
      path = data("Path"),
      authentication = data("Authentication"),
      httpConfiguration = data("HttpConfiguration"),
      requestHandling = data("RequestHandling"),
      headers = data("Headers"),
      container = container
    )
  }
}

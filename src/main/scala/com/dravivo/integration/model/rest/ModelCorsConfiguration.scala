/*
 * Holds the CORS settings element of a published REST service as read from model storage; allowed
 * origins and max age are optional.
 */
package com.dravivo.integration.model.rest

import java.util.UUID

import com.dravivo.modelstorage._

/**
 * The CORS settings of a published REST service; allowed origins and max age name constants.
 */
case class ModelCorsConfiguration(id: UUID,
                                  @ModelProperty(name = "AllowedOrigins", elementType = classOf[String]) allowedOrigins: Option[String],
                                  @ModelProperty(name = "MaxAge", elementType = classOf[String]) maxAge: Option[String],
                                  @ModelProperty(name = "AllowAuthentication") allowAuthentication: Boolean,
                                  container: LazyContainer)
  extends ModelElement

object ModelCorsConfiguration {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelCorsConfiguration =
    // The keys match the @ModelProperty names, and the two optional values go straight into Option
    // fields.
    new ModelCorsConfiguration(id, data("AllowedOrigins"), data("MaxAge"), data("AllowAuthentication"), container)
}

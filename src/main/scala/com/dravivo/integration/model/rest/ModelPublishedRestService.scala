/*
 * Holds a published REST service document as read from model storage. It carries its resources,
 * optional CORS settings and authentication microflow, authentication types, parameters and the
 * stored OpenAPI 2 schema text. The companion reads each property by its @ModelProperty name in
 * constructor order, and the getters return the stored values, with a default only for the service
 * name.
 */
package com.dravivo.integration.model.rest

import java.util.UUID

import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage._

/**
 * A published REST service document; its path is relative to the application root. The OpenAPI 2
 * schema is the one the modeller wrote for it, with {host} and {scheme} left to fill per request.
 */
case class ModelPublishedRestService(id: UUID,
                                     @ModelProperty(name = "Name") name: String,
                                     @ModelProperty(name = "QualifiedName") qualifiedName: String,
                                     @ModelProperty(name = "Path") path: String,
                                     @ModelProperty(name = "ServiceName") serviceName: String,
                                     @ModelProperty(name = "Version") version: String,
                                     @ModelProperty(name = "AllowedRoles", elementType = classOf[String]) allowedUserRoles: IndexedSeq[String],
                                     @ModelProperty(name = "Resources", elementType = classOf[ModelPublishedRestServiceResource]) resources: IndexedSeq[ModelPublishedRestServiceResource],
                                     @ModelProperty(name = "CorsConfiguration", elementType = classOf[ModelCorsConfiguration]) corsConfiguration: Option[ModelCorsConfiguration],
                                     @ModelProperty(name = "AuthenticationTypes", elementType = classOf[ModelRestAuthenticationType]) authenticationTypes: IndexedSeq[ModelRestAuthenticationType],
                                     @ModelProperty(name = "AuthenticationMicroflow", elementType = classOf[String]) authenticationMicroflow: Option[String],
                                     @ModelProperty(name = "Parameters", elementType = classOf[ModelRestOperationParameter]) parameters: IndexedSeq[ModelRestOperationParameter],
                                     @ModelProperty(name = "OpenApi2Schema") openApi2Schema: String,
                                     container: LazyContainer)
  extends ModelDocument {
  /**
   * Returned as stored; no slashes are added or removed.
   */
  def getPath: String = path

  /** The name the documentation groups versions by; the document's name when none is set. */
  def getServiceName: String = Option(serviceName).getOrElse(name)

  /**
   * Unlike getServiceName, there is no fallback here, so a null version stays null.
   */
  def getVersion: String = version

  /**
   * Returned unchanged; nothing here fills the placeholders.
   */
  def getOpenApi2Schema: String = openApi2Schema
}

object ModelPublishedRestService {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelPublishedRestService =
    // The keys and their order match the constructor, except that the AllowedRoles key fills the
    // allowedUserRoles field. The two Option fields take CorsConfiguration and
    // AuthenticationMicroflow, and the four IndexedSeq fields take the roles, resources,
    // authentication types and parameters.
    new ModelPublishedRestService(id, data("Name"), data("QualifiedName"), data("Path"), data("ServiceName"), data("Version"),
      data("AllowedRoles"), data("Resources"), data("CorsConfiguration"), data("AuthenticationTypes"),
      data("AuthenticationMicroflow"), data("Parameters"), data("OpenApi2Schema"), container)
}

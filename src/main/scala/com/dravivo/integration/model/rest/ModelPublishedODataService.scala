package com.dravivo.integration.model.rest

import java.util.UUID

import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage._

/**
 * A published OData service document; its path is relative to the application root. Its resources
 * publish entities as entity sets; the allowed roles, when given, are the user roles that may use
 * the service (Basic authentication), else anyone may. The authentication microflow is a qualified
 * name, null for none. Its microflows are published as unbound actions.
 */
case class ModelPublishedODataService(id: UUID,
                                     @ModelProperty(name = "Name") name: String,
                                     @ModelProperty(name = "QualifiedName") qualifiedName: String,
                                     @ModelProperty(name = "Path") path: String,
                                     @ModelProperty(name = "Namespace") namespace: String,
                                     @ModelProperty(name = "ODataVersion") version: ModelPublishedODataVersion,
                                     @ModelProperty(name = "PublishAssociations") publishAssociations: Boolean,
                                     @ModelProperty(name = "ReplaceIllegalChars") replaceIllegalCharsFlag: Boolean,
                                     @ModelProperty(name = "AllowedRoles") allowedRoles: Seq[String],
                                     @ModelProperty(name = "Resources") resources: Seq[ModelPublishedRestResource],
                                     @ModelProperty(name = "AuthenticationMicroflow") authenticationMicroflow: String,
                                     @ModelProperty(name = "Microflows") microflows: Seq[ModelPublishedODataMicroflow],
                                     container: LazyContainer)
  extends ModelDocument {
  def getPath: String = path

  def oDataVersion(): ModelPublishedODataVersion = Option(version).getOrElse(ModelPublishedODataVersion.ODATA4)

  def replaceIllegalChars(): Boolean = replaceIllegalCharsFlag

  def requiresAuthentication: Boolean = allowedRoles.nonEmpty
}

object ModelPublishedODataService {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelPublishedODataService =
    new ModelPublishedODataService(id, data("Name"), data("QualifiedName"), data("Path"), data("Namespace"),
      data("ODataVersion"), data("PublishAssociations"), data("ReplaceIllegalChars"), data("AllowedRoles"),
      data("Resources"), data("AuthenticationMicroflow"), data("Microflows"), container)
}

/** A microflow that a published OData service offers as an unbound action under its exposed name. */
case class ModelPublishedODataMicroflow(id: UUID,
                                        @ModelProperty(name = "ExposedName") exposedName: String,
                                        @ModelProperty(name = "Microflow") microflow: String,
                                        container: LazyContainer)
  extends ModelElement

object ModelPublishedODataMicroflow {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelPublishedODataMicroflow =
    new ModelPublishedODataMicroflow(id, data("ExposedName"), data("Microflow"), container)
}

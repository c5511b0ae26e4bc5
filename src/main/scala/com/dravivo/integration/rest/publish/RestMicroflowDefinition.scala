/*
 * Builds the description of a microflow that a published endpoint calls, from one of three
 * sources: a REST operation, a REST service's authentication microflow, or an OData service's
 * authentication microflow. The operation form looks up its import mapping in the integration
 * model and converts each parameter through RestOperationParameter. The two authentication forms
 * return None when no microflow is named; otherwise they fix no import mapping, IGNORE object
 * handling and commit without events.
 */
package com.dravivo.integration.rest.publish

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.importmappings.ModelImportMapping
import com.dravivo.integration.model.mappings.ModelObjectHandlingBackupEnum
import com.dravivo.integration.model.odata.PublishedODataService
import com.dravivo.integration.model.rest.{ModelPublishedRestService, ModelPublishedRestServiceOperation}
import com.dravivo.integration.util.StringUtil.RichString
import com.dravivo.model.microflows.ModelCommitEnum

import scala.collection.immutable

case class RestMicroflowDefinition(microflowName: String, parameters: immutable.IndexedSeq[RestOperationParameter], importMapping: Option[ModelImportMapping],
                                   objectHandlingBackup: ModelObjectHandlingBackupEnum, commit: ModelCommitEnum)

object RestMicroflowDefinition {

  /**
   * Throws IllegalStateException when the operation names an import mapping that the model lacks.
   * The object handling backup and commit setting are copied straight from the operation.
   */
  def apply(operation: ModelPublishedRestServiceOperation, integration: InternalIntegration): RestMicroflowDefinition = {
    val microflowName = operation.microflow

    val importMappings = integration.model.importMappings

    // When the lookup finds nothing, a configuration error is raised; the result is None only when
    // the operation names no import mapping.
    val importMapping: Option[ModelImportMapping] = operation.importMapping
      .toOption
      .map(name => importMappings.getOrElse(name,
        throw new IllegalStateException(s"Import mapping '$name' used by published REST operation for microflow '$microflowName' does not exist in the model.")))

    val parameters = operation.parameters.map(RestOperationParameter(_, integration))

    RestMicroflowDefinition(microflowName, parameters, importMapping, operation.objectHandlingBackup, operation.commit)
  }

  /**
   * Service-level parameters are converted the same way as operation parameters. A service with no
   * authentication microflow yields None.
   */
  def apply(service: ModelPublishedRestService, integration: InternalIntegration): Option[RestMicroflowDefinition] = {
    service.authenticationMicroflow.map(microflowName => {
      val parameters = service.parameters.map(RestOperationParameter(_, integration))

      RestMicroflowDefinition(microflowName, parameters, None, ModelObjectHandlingBackupEnum.IGNORE, ModelCommitEnum.YESWITHOUTEVENTS)
    })
  }

  def apply(service: PublishedODataService): Option[RestMicroflowDefinition] = {
    service.model.authenticationMicroflow.toOption.map(microflowName => RestMicroflowDefinition(microflowName, Vector.empty, None, ModelObjectHandlingBackupEnum.IGNORE, ModelCommitEnum.YESWITHOUTEVENTS))
  }
}

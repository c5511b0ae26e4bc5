package com.dravivo.integration.internal

import com.dravivo.basis.actionmanagement.ActionManager
import com.dravivo.basis.component.{InternalCore, LocalComponent, MxRuntime}
import com.dravivo.basis.conf.Configuration
import com.dravivo.basis.session.{Languages, UserManager}
import com.dravivo.basis.value.DravivoValue
import com.dravivo.integration.importer.ImportParameter
import com.dravivo.integration.model.microflows.ModelContentType
import com.dravivo.http.internal.InternalHttp
import com.dravivo.integration.Integration
import com.dravivo.integration.model.internal.IntegrationModel
import com.dravivo.modelstorage.{ComponentModelStore, ProjectModelStore}
import com.dravivo.modules.microflowengine.MicroflowEngine
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

import java.io.InputStream

import scala.util.Try

/**
 * Every member here is abstract, so an implementation must supply the model and each runtime
 * handle listed.
 */
trait InternalIntegration extends Integration {

  /**
   * The integration documents of the loaded app model.
   */
  def model: IntegrationModel

  def http: InternalHttp

  def component: LocalComponent

  def core: InternalCore

  def configuration: Configuration

  def languages: Languages

  def userManager: UserManager

  def componentStore: ComponentModelStore

  def runtime: MxRuntime

  def projectStore: ProjectModelStore

  def microflowEngine: MicroflowEngine

  def actionManager: ActionManager

  /**
   * How decimals are rounded when they are written with fewer digits.
   */
  def roundingMode: BigDecimal.RoundingMode.RoundingMode

  /**
   * Runs a microflow with its arguments by parameter name (None for an empty argument) and answers
   * its result, None for an empty one. Within a transaction unless withTransaction is false; with
   * useExecuteWithSystemContext it runs with the rights of the system (a sudo clone of the context).
   */
  def executeMicroflow(context: IContext,
                       microflow: String,
                       arguments: Map[String, Option[DravivoValue]],
                       withTransaction: Boolean = true,
                       useExecuteWithSystemContext: Boolean = false,
                       removeDispatchMessage: Boolean = false): Try[Option[DravivoValue]]

  /**
   * Imports an XML or JSON stream with the parameter's mapping and answers the root objects it
   * found or created; a parse, validation or key error is the Failure.
   */
  def doImportStream(context: IContext, stream: InputStream, parameter: ImportParameter, contentType: ModelContentType): Try[List[IDravivoObject]]

  /**
   * Exports a value (an object or a list) with an export mapping and answers the XML or JSON; the
   * content type is the fixed one or else that of the mapping (JSON when it names a JSON
   * structure).
   */
  def doExportToStream(context: IContext, mappingName: String, value: Option[DravivoValue], showContentForBinariesInObject: Boolean,
                       fixedContentType: Option[ModelContentType]): InputStream

}

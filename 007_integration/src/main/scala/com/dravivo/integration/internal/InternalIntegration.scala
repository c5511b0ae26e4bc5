package com.dravivo.integration.internal

import com.dravivo.basis.component.{InternalCore, LocalComponent, MxRuntime}
import com.dravivo.basis.conf.Configuration
import com.dravivo.basis.session.Languages
import com.dravivo.basis.value.DravivoValue
import com.dravivo.http.internal.InternalHttp
import com.dravivo.integration.Integration
import com.dravivo.integration.model.microflows.ModelContentType
import com.dravivo.integration.model.internal.IntegrationModel
import com.dravivo.modelstorage.{ComponentModelStore, ProjectModelStore}
import com.dravivo.modules.microflowengine.MicroflowEngine
import com.dravivo.systemwideinterfaces.core.IContext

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

  def componentStore: ComponentModelStore

  def runtime: MxRuntime

  def projectStore: ProjectModelStore

  def microflowEngine: MicroflowEngine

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
   * Exports a value (an object or a list) with an export mapping and answers the XML or JSON; the
   * content type is the fixed one or else that of the mapping.
   */
  def doExportToStream(context: IContext, mappingName: String, value: Option[DravivoValue], showContentForBinariesInObject: Boolean,
                       fixedContentType: Option[ModelContentType]): InputStream

}

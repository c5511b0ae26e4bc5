package com.dravivo.integration.internal

import com.dravivo.core.cache.MxObjectCache
import com.dravivo.core.component.{ICore, LocalComponent, MxRuntime}
import com.dravivo.core.conf.Configuration
import com.dravivo.integration.Integration
import com.dravivo.integration.model.integration.ModelPublishedRestService
import com.dravivo.integration.webservices.call.RequestInfo
import com.dravivo.modelstorage.{ComponentModelStore, ProjectModelStore}
import com.dravivo.modules.microflowengine.MicroflowEngineModule
import com.dravivo.systemwideinterfaces.IWebserviceResponse

/**
 * Every member here is abstract, so an implementation must supply the web service call and each
 * runtime handle listed.
 */
trait InternalIntegration extends Integration {

  def callWebservice(configuration: Configuration, location: String, soapAction: String, requestInfo: RequestInfo): IWebserviceResponse

  /**
   * Returns an immutable Scala Map, not the java.util.Map that the model traits expose.
   */
  def getRestServicesByServicePath: Map[String, ModelPublishedRestService]

  def component: LocalComponent

  def core: ICore

  def configuration: Configuration

  def microflowEngine: MicroflowEngineModule

  def componentStore: ComponentModelStore

  def mxObjectCache: MxObjectCache

  def runtime: MxRuntime

  def projectStore: ProjectModelStore

}

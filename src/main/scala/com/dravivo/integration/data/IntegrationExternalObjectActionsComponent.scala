/*
 * An OSGi component that starts immediately, receives its collaborators through setter references,
 * and listens for model-loaded events. On such an event it builds a fresh integration data model
 * from the configuration and creates an HTTP request factory backed by this component. It then
 * registers the resulting microflow action factories with the registry. The references must be set
 * before the event arrives, because the handler reads the configuration, metrics and registry
 * directly.
 */
package com.dravivo.integration.data

import com.dravivo.basis.component.MxRuntime
import com.dravivo.basis.conf.Configuration
import com.dravivo.basis.event.EventConstants
import com.dravivo.http.internal.InternalHttp
import com.dravivo.datastorage.DataStorageExt
import com.dravivo.datastorage.utils.Converters
import com.dravivo.integration.data.internal.{IntegrationDataModel, IntegrationDataModelImpl, InternalIntegrationDataShared}
import com.dravivo.integration.data.odata.HttpServiceProvidesFeed
import com.dravivo.metrics.InternalMetrics
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionRegistry
import org.osgi.service.component.annotations.{Component, Reference}
import org.osgi.service.event.{Event, EventHandler}

import scala.annotation.meta.setter

@Component(
  immediate = true,
  service = Array(
    classOf[InternalIntegrationDataShared],
    classOf[EventHandler]
  ),
  property = Array(
    "event.topics:String=com/dravivo/events/model/loaded"
  )
)
class IntegrationExternalObjectActionsComponent
    extends InternalIntegrationDataShared
    with EventHandler {

  @(Reference @setter)
  var runtime: MxRuntime = _

  @(Reference @setter)
  var configuration: Configuration = _

  @(Reference @setter)
  var http: InternalHttp = _

  /**
   * Not injected; stays null until the first model-loaded event assigns it.
   */
  var model: IntegrationDataModel = _

  @(Reference @setter)
  var microflowActionRegistry: MicroflowActionRegistry = _

  @(Reference @setter)
  var metrics: InternalMetrics = _

  @(Reference @setter)
  var dataStorage: DataStorageExt = _

  @(Reference @setter)
  var dataStorageConverters: Converters = _

  override def handleEvent(event: Event): Unit = {
    if (event.getTopic == EventConstants.ModelLoadedTopic) {
      model = new IntegrationDataModelImpl(configuration, component)
      val requestFactory = new HttpServiceProvidesFeed(this)
      val actions =
        IntegrationDataMicroflowActions(component, model, requestFactory, metrics)
      // Every matching event builds a new model and registers another set of factories; nothing
      // here unregisters the earlier ones.
      actions.foreach { a =>
        microflowActionRegistry.registerMicroflowActionFactory(a)
      }
    }
  }
}

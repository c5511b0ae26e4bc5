/*
 * Registers the integration data service with OSGi and casts the injected runtime and connection
 * bus to their implementation types. On each model-loaded event it builds a new data model and
 * creates an OData query handler. That handler nests the OData GET handler, which gets this
 * component as its context, inside a counting handler, which in turn sits inside a limiting
 * handler. The finished handler is then added to the connection bus.
 */
package com.dravivo.integration.data.internal

import java.time.ZoneId

import com.dravivo.basis.component.MxRuntime
import com.dravivo.basis.conf.Configuration
import com.dravivo.basis.connectionbus.ConnectionBus
import com.dravivo.basis.event.EventConstants.ModelLoadedTopic
import com.dravivo.connectionbus.ConnectionBusImpl
import com.dravivo.http.internal.InternalHttp
import com.dravivo.integration.data.odata.{CountingDataSourceQueryHandler, LimitedDataSourceQueryHandler, ODataGetRequestHandler}
import com.dravivo.datastorage.DataStorageExt
import com.dravivo.datastorage.utils.Converters
import com.dravivo.metrics.InternalMetrics
import com.dravivo.m2ee.api.IMxRuntime
import org.osgi.service.component.annotations.{Component, Reference}
import org.osgi.service.event.{Event, EventHandler}


@Component(
  property = Array("event.topics:String=com/dravivo/events/model/loaded"),
  immediate = true,
  service = Array(classOf[InternalIntegrationData], classOf[EventHandler])
)
class InternalIntegrationDataImpl extends InternalIntegrationData with EventHandler {
  /**
   * These fields stay null until OSGi calls the matching setters, and handleEvent needs them set.
   */
  var runtime: MxRuntime = _
  var connectionBus: ConnectionBusImpl = _
  var configuration: Configuration = _
  var http: InternalHttp = _
  var model: IntegrationDataModel = _
  var metrics: InternalMetrics = _
  var dataStorage: DataStorageExt = _
  var dataStorageConverters: Converters = _

  @Reference
  def setMxRuntime(runtime: IMxRuntime): Unit = this.runtime = runtime.asInstanceOf[MxRuntime]

  @Reference
  def setConnectionBus(connectionBus: ConnectionBus): Unit = this.connectionBus = connectionBus.asInstanceOf[ConnectionBusImpl]

  @Reference
  def setConfiguration(configuration: Configuration): Unit = this.configuration = configuration

  @Reference
  def setInternalHttp(http: InternalHttp): Unit = this.http = http

  @Reference
  def setMetrics(metrics: InternalMetrics): Unit = this.metrics = metrics

  @Reference
  def setDataStorage(dataStorage: DataStorageExt): Unit = this.dataStorage = dataStorage

  @Reference
  def setDataStorageConverters(converters: Converters): Unit = this.dataStorageConverters = converters

  override def handleEvent(event: Event): Unit = {
    event.getTopic match {
      // Other topics are ignored, and every model-loaded event replaces the model and calls
      // addDataSourceQueryHandler again.
      case ModelLoadedTopic =>
        model = new IntegrationDataModelImpl(configuration, component)
        // ZoneId.of throws if the project's scheduled-event time zone code is not a valid zone id.
        val timeZone: ZoneId = ZoneId.of(runtime.getModelProjectStore.getProjectSettings.getModelSettings.getScheduledEventTimeZoneCode)
        val handler = new LimitedDataSourceQueryHandler(
          new CountingDataSourceQueryHandler(new ODataGetRequestHandler(this), model, metrics),
          new ODataLimitImpl(() => runtime.getMainComponent.licenseUtil()),
          timeZone,
          runtime.getLogger("ODataConsume")
        )
        connectionBus.addDataSourceQueryHandler(handler)
      case _ =>
    }
  }
}

/*
 * Exposes the runtime, connection bus, configuration, HTTP and integration data model, and derives
 * component, core and store from the runtime's main component on each call.
 */
package com.dravivo.integration.data.internal

import com.dravivo.basis.component.{InternalCore, LocalComponent, MxRuntime}
import com.dravivo.basis.conf.Configuration
import com.dravivo.connectionbus.ConnectionBusImpl
import com.dravivo.http.internal.InternalHttp

trait InternalIntegrationData extends InternalIntegrationDataShared {
  def runtime: MxRuntime
  def connectionBus: ConnectionBusImpl
  def configuration: Configuration
  def http: InternalHttp
  def model: IntegrationDataModel

  override def component: LocalComponent = runtime.getMainComponent
  override def core: InternalCore = component.core
  override def componentStore = component.store()
  /**
   * Read from the connection bus on every call rather than cached.
   */
  def remoteKeyMapping = connectionBus.getRemoteKeyMapping
}

/*
 * Bundles the runtime services that integration data code needs. Implementers supply the runtime,
 * HTTP, metrics and data storage, while the component, its model store and its core are derived
 * from the runtime's main component.
 */
package com.dravivo.integration.data.internal

import com.dravivo.basis.component.{MxRuntime, InternalCore, LocalComponent}
import com.dravivo.datastorage.utils.Converters
import com.dravivo.datastorage.DataStorageExt
import com.dravivo.http.internal.InternalHttp
import com.dravivo.metrics.InternalMetrics
import com.dravivo.modelstorage.ComponentModelStore

trait InternalIntegrationDataShared {

  def runtime: MxRuntime
  
  def http: InternalHttp

  /**
   * This is a def, so it asks the runtime for its main component on each access; the store and
   * core below follow from it.
   */
  def component: LocalComponent = runtime.getMainComponent

  def componentStore: ComponentModelStore = component.store

  def core: InternalCore = component.core

  def metrics: InternalMetrics

  def dataStorage: DataStorageExt

  def dataStorageConverters: Converters

}

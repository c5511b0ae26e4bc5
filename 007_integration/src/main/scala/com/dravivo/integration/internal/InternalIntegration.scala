package com.dravivo.integration.internal

import com.dravivo.basis.component.{InternalCore, LocalComponent, MxRuntime}
import com.dravivo.basis.conf.Configuration
import com.dravivo.basis.session.Languages
import com.dravivo.http.internal.InternalHttp
import com.dravivo.integration.Integration
import com.dravivo.integration.model.internal.IntegrationModel
import com.dravivo.modelstorage.{ComponentModelStore, ProjectModelStore}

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

}

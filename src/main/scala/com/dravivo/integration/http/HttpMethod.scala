package com.dravivo.integration.http

import com.dravivo.integration.model.microflows.ModelHttpConfiguration

object HttpMethod extends Enumeration {
  type HttpMethod = Value
  /**
   * apply only ever yields Get; Post is reached only when passed directly.
   */
  val Get, Post = Value

  def apply(httpConfiguration: ModelHttpConfiguration): HttpMethod = {
    // The configuration is not consulted; always GET
    Get
  }
}

/*
 * Builds JSON importers: the factory type lets a JsonImporter create a streaming handler from an
 * integration, context, logger and parameter, and the default factory just calls the handler's
 * constructor.
 */
package com.dravivo.integration.importer

import com.dravivo.integration.importer.json.{JsonImporter, JsonStreamingHandler}
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.IContext

object Wire {
  type JsonStreamingHandlerFactory = (InternalIntegration, IContext, ILogNode, ImportParameter) => JsonStreamingHandler

  /**
   * Lazy, so it is created on first use, and every importer built by jsonImporter gets this same
   * factory.
   */
  lazy val jsonStreamingHandlerFactory: JsonStreamingHandlerFactory = (integration, context, logger, parameter) =>
    new JsonStreamingHandler(integration, context, logger, parameter)

  def jsonImporter(integration: InternalIntegration, context: IContext): JsonImporter = {
    new JsonImporter(integration, context, jsonStreamingHandlerFactory)
  }
}

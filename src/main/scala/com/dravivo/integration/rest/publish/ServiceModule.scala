/*
 * Declares what a REST service module must supply and how it handles one runtime request.
 */
package com.dravivo.integration.rest.publish

import com.dravivo.basis.session.{Languages, Session}
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.odata.publish.query.RestQueryHandler
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}

import scala.util.Try

trait ServiceModule {

  val integration: InternalIntegration

  val languages: Languages

  val logger: ILogNode

  // This runs during trait initialization, before the subclass body assigns its vals, so logger
  // must already be set, for example as a constructor parameter.
  logger.debug("Service module initialized")

  def handle(
      request: IMxRuntimeRequest,
      response: IMxRuntimeResponse,
      activeSession: () => Option[Session] = () => None
  ): Try[RestQueryHandler]

}

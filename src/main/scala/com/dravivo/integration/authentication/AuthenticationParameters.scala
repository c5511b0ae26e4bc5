/*
 * Bundles what an authenticator uses: the request, the allowed authentication types, an
 * active-session lookup, an optional authentication microflow, the integration, a logger and a
 * context-created callback.
 */
package com.dravivo.integration.authentication

import com.dravivo.basis.action.Context
import com.dravivo.basis.session.Session
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.rest.ModelRestAuthenticationType
import com.dravivo.integration.rest.publish.RestMicroflowDefinition
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.IMxRuntimeRequest

/**
 * By default no active session is found and created contexts are ignored; because activeSession is
 * a function, the lookup runs only when it is called.
 */
case class AuthenticationParameters(
                            request: IMxRuntimeRequest,
                            authenticationTypes: IndexedSeq[ModelRestAuthenticationType],
                            activeSession: () => Option[Session] = () => None,
                            authMicroflowAndParams: Option[RestMicroflowDefinition],
                            integration: InternalIntegration,
                            logger: ILogNode,
                            onContextCreated: Context => Unit = _ => ()
                          )

package com.dravivo.integration.authentication

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.rest.{ModelRestAuthenticationType, ModelRestOperationParameter}
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.systemwideinterfaces.core.ISession

/**
 * activeSession defaults to a function that returns None, so ActiveSessionAuthenticator never
 * matches unless a lookup is passed in.
 */
case class AuthenticationParameters(
                            request: IMxRuntimeRequest,
                            authenticationTypes: List[ModelRestAuthenticationType],
                            activeSession: () => Option[ISession] = () => None,
                            authMicroflowAndParams:
                              Option[(String, String => Option[ModelRestOperationParameter])],
                            integration: InternalIntegration,
                            logger: ILogNode
                          )

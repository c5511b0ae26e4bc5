/*
 * Defines the outcomes of an authentication attempt: Authorized carries the authentication type
 * and session, while Unauthorized and NeedPayment carry only a message.
 */
package com.dravivo.integration.authentication

import com.dravivo.integration.http.HttpMicroflowParameterBundle
import com.dravivo.integration.model.rest.ModelRestAuthenticationType
import com.dravivo.systemwideinterfaces.core.ISession

/**
 * Not sealed: Error and AuthenticationFailed extend it from their own files.
 */
trait AuthenticationResult

/**
 * The httpResponse defaults to None, so callers that only log in can omit it.
 */
case class Authorized(
  authenticationType: ModelRestAuthenticationType,
  session: ISession,
  httpResponse: Option[HttpMicroflowParameterBundle] = None
) extends AuthenticationResult

case class Unauthorized(message: String) extends AuthenticationResult

case class NeedPayment(message: String) extends AuthenticationResult

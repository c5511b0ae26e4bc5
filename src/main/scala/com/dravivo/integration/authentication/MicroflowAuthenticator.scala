/*
 * Acts as an extractor that runs the authentication microflow when MICROFLOW is among the
 * configured authentication types. The (user, bundle) pair from MicroflowAuthentication leads to
 * one of three results: a deferred session factory, a failure that carries the changed response,
 * or no match so the next authenticator is tried.
 */
package com.dravivo.integration.authentication

import com.dravivo.integration.http.HttpMicroflowParameterBundle
import com.dravivo.integration.model.constants.SystemModuleConstants
import com.dravivo.integration.model.rest.ModelRestAuthenticationType
import com.dravivo.systemwideinterfaces.core.{ISession, IUser}

object MicroflowAuthenticator {

  /**
   * Only a user or a non-200 response gives Some. The session factory in the success case does
   * nothing until it is invoked.
   */
  def unapply(authenticationParameters: AuthenticationParameters): Option[(Option[() => ISession], HttpMicroflowParameterBundle)] = {

    if(!authenticationParameters.authenticationTypes.contains(ModelRestAuthenticationType.MICROFLOW))
      return None;

    if (authenticationParameters.logger.isDebugEnabled)
      authenticationParameters.logger.debug("Starting microflow authentication")
    MicroflowAuthentication(authenticationParameters) match {
      case (Some(user), parameterBundle) => Some((Some(() => createRegularSessionFromUser(user, authenticationParameters)), parameterBundle))
      // The user case is matched first. This guard also guarantees that httpResponse is defined
      // before authenticationFailed calls get on it.
      case (None, responseBundle) if responseHasChanged(responseBundle) => authenticationFailed(authenticationParameters, responseBundle)
      case _ => goToNextAuthentication(authenticationParameters)
    }
  }

  private def goToNextAuthentication(p : AuthenticationParameters) = p match {
    case _ =>
      if (p.logger.isDebugEnabled)
        p.logger.debug("Authentication microflow returned an empty user")
      None
  }

  private def authenticationFailed(p : AuthenticationParameters, parameterBundle : HttpMicroflowParameterBundle) = {
    if (p.logger.isDebugEnabled)
      p.logger.debug(s"Authentication microflow failed with status code ${parameterBundle.httpResponse.get.statusCode}")
    Some(None, parameterBundle)
  }

  // A response whose status code is no longer 200 means the microflow rejected the request
  private def responseHasChanged(responseBundle : HttpMicroflowParameterBundle) = {
    responseBundle.httpResponse match {
      case Some(response) =>
        (response.httpResponseObject.getValue(responseBundle.context, SystemModuleConstants.HTTP_RESPONSE_STATUS_CODE): Any) != 200
      case None =>
        false
    }
  }

  private def createRegularSessionFromUser(user : IUser, p : AuthenticationParameters) = p match {
    case _ =>
      val session = p.integration.core.initializeSession(user, "")
      if (p.logger.isDebugEnabled)
        // authMicroflowAndParams is read with get, so this debug line expects it to be defined.
        p.logger.debug("Login OK using authentication microflow '" + p.authMicroflowAndParams.get.microflowName +
                               "' " + ": User '" + user.getName + "' (Number of concurrent sessions: " +
                               p.integration.core.getNumberConcurrentSessions + ").")
      session

  }

}

/*
 * Wraps an ISession in a ResponseType so that a session can be returned as an outcome.
 */
package com.dravivo.integration.service

import com.dravivo.systemwideinterfaces.core.ISession

case class AuthorizedResponse(session: ISession) extends ResponseType

package com.dravivo.integration.rest.publish

import com.dravivo.basis.session.Session
import com.dravivo.m2ee.api.IMxRuntimeRequest

import scala.util.matching.Regex.Match

/** Token representing the type request which came in
  *
  * @param pathMatch       Matcher that matched the request
  * @param request         Raw request object
  * @param activeSession   Accessor to get the session associated with the request. Note! Call this method only
  *                        when it is certain the request happens inside a protected region. This will always
  *                        be the case for authenticated work processors, and can be explicitly arranged for
  *                        unauthenticated work processors by wrapping execution of this accessor inside a core.executeAsSystem() call.
  */
case class RequestType(pathMatch: Match, request: IMxRuntimeRequest, activeSession: () => Option[Session] = () => None)

/*
 * Decides whether a session's user may proceed, given the role names a modeler allowed, and skips
 * the role check when project security is set to check nothing.
 */
package com.dravivo.integration.authentication

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.model.security.ModelSecurityLevel
import com.dravivo.systemwideinterfaces.core.ISession

case class UserRoles(integration: InternalIntegration, roles: Iterable[String]) {
  /**
   * The check short-circuits, so the session's roles are never read when security is off.
   */
  def isCurrentUserAllowed(session: ISession): Boolean = {
    !applySecurity || currentUserHasRole(session)
  }

  private def applySecurity: Boolean = {
    integration.projectStore.getSecurity.securityLevel != ModelSecurityLevel.CHECKNOTHING
  }

  private def currentUserHasRole(session: ISession): Boolean = {
    import scala.jdk.CollectionConverters._
    val modelerAllowedRoles = roles.toSet
    val userRoles = session.getUserRolesNames.asScala
    // Names must match exactly, so an empty roles list denies every user whenever security
    // applies.
    userRoles.intersect(modelerAllowedRoles).nonEmpty
  }
}

/*
 * Decides whether the session's user may call a REST service: everyone passes when the project's
 * security level is CHECKNOTHING, otherwise the user needs at least one role name that is also in
 * the configured roles.
 */
package com.dravivo.integration.rest

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.model.security.ModelSecurityLevel
import com.dravivo.systemwideinterfaces.core.ISession

import scala.collection.JavaConverters._

case class UserRoles(roles: Traversable[String], integration: InternalIntegration) {
  def currentUserIsAllowed(session: ISession): Boolean = {
    !applySecurity || currentUserHasRole(session)
  }

  private def applySecurity: Boolean = {
    integration.projectStore.getSecurity.securityLevel != ModelSecurityLevel.CHECKNOTHING
  }

  private def currentUserHasRole(session: ISession): Boolean = {
    val modelerAllowedRoles = roles.toSet
    val userRoles = session.getUserRolesNames().asScala
    // Names must match exactly, and an empty roles collection denies every user while security
    // applies.
    val intersection = userRoles.intersect(modelerAllowedRoles)
    intersection.nonEmpty
  }
}

/*
 * Grants access when the context is sudo, or when the session's user has one of the implementer's
 * roles.
 */
package com.dravivo.integration.util

import com.dravivo.systemwideinterfaces.core.IContext

trait RoleBasedAccessible {
  def name: String
  def roles: Iterable[String]

  def hasAccess(context: IContext): Boolean = {
    val userRoles = new UserRoles(roles)

    // Because || short-circuits, a sudo context skips the session role check.
    context.isSudo ||
      userRoles.currentUserHasRole(context.getSession)
  }
}

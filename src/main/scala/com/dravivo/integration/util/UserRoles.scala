/*
 * Tells whether a session's user holds any of the given role names, matched exactly.
 */
package com.dravivo.integration.util

import scala.jdk.CollectionConverters._

import com.dravivo.systemwideinterfaces.core.ISession

case class UserRoles(roles: Iterable[String]) {

  def currentUserHasRole(session: ISession): Boolean = {
    // With no roles configured, the intersection is empty and every check returns false.
    val modelerAllowedRoles = roles.toSet
    val userRoles = session.getUserRolesNames.asScala
    (userRoles intersect modelerAllowedRoles).nonEmpty
  }

}

/*
 * Decides whether project-level security applies and, if so, defers an access check to a
 * role-based object.
 */
package com.dravivo.integration.model.internal

import com.dravivo.integration.util.RoleBasedAccessible
import com.dravivo.model.security.{ModelProjectSecurity, ModelSecurityLevel}
import com.dravivo.systemwideinterfaces.core.IContext

case class ProjectSecurity(model: ModelProjectSecurity) {
  def applySecurity: Boolean = model.securityLevel != ModelSecurityLevel.CHECKNOTHING

  def hasAccess(context: IContext, hasAllowedRoles: RoleBasedAccessible): Boolean =
    // With the CHECKNOTHING level every context passes without consulting roles.
    !applySecurity || hasAllowedRoles.hasAccess(context)
}

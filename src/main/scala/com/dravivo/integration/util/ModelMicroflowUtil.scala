/*
 * Adapts a ModelMicroflow to RoleBasedAccessible, so hasAccess checks its allowed user roles.
 */
package com.dravivo.integration.util

import com.dravivo.model.microflows.ModelMicroflow

object ModelMicroflowUtil {

  implicit class RichModelMicroflow(microflow: ModelMicroflow) extends RoleBasedAccessible {
    override def name: String = microflow.name

    override def roles: Iterable[String] = microflow.allowedUserRoles
  }

}

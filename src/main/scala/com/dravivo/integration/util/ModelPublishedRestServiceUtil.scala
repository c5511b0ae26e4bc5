/*
 * Adapts a ModelPublishedRestService to RoleBasedAccessible by implicit conversion, so its name
 * and allowed user roles feed the shared hasAccess check.
 */
package com.dravivo.integration.util

import com.dravivo.integration.model.rest.ModelPublishedRestService

object ModelPublishedRestServiceUtil {

  implicit class RichModelPublishedRestService(modelPublishedRestService: ModelPublishedRestService) extends RoleBasedAccessible {
    override def name: String = modelPublishedRestService.name

    override def roles: Iterable[String] = modelPublishedRestService.allowedUserRoles
  }

}

// Host stand-in: user roles of the app (see README, "Host stand-in").
package com.dravivo.util.roles

import com.dravivo.modelstorage.ProjectModelStore

import scala.jdk.CollectionConverters._

object RolesUtil {
  /** The user role names that the model's allowed roles stand for (a qualified "Module.Role" gives "Role"). */
  def getActualRoles(store: ProjectModelStore, roles: java.util.Collection[String]): java.util.Set[String] =
    roles.asScala.map(_.split('.').last).toSet.asJava
}

// Host stand-in: the stores of the loaded app model (see README, "Host stand-in").
package com.dravivo.modelstorage

import com.dravivo.model.microflows.ModelMicroflow
import com.dravivo.model.domainmodels.{ModelAssociation, ModelEntity}
import com.dravivo.model.projects.ModelModule
import com.dravivo.model.security.{ModelProjectSecurity, ModelSecurityLevel}

import scala.jdk.CollectionConverters._

class ComponentModelStore(modules: Seq[ModelModule],
                          domainModel: (Map[String, ModelEntity], Map[String, ModelAssociation]) = (Map.empty, Map.empty)) {
  /** The domain model's entities and associations, by qualified name. */
  val entities: Map[String, ModelEntity] = domainModel._1
  val associations: Map[String, ModelAssociation] = domainModel._2

  def getModules: java.util.List[ModelModule] = modules.asJava

  /** The microflows by qualified name. */
  lazy val microflows: Map[String, ModelMicroflow] =
    modules.flatMap(_.documentsOf[ModelMicroflow]).map(m => m.qualifiedName -> m).toMap
}

class ProjectModelStore(val componentStore: ComponentModelStore,
                        security: ModelProjectSecurity = new ModelProjectSecurity(ModelSecurityLevel.CHECKEVERYTHING),
                        timeZone: String = "UTC") {
  def getSecurity: ModelProjectSecurity = security

  /** The project's settings: the time zone of its scheduled events. */
  object getProjectSettings {
    object getModelSettings {
      def getScheduledEventTimeZoneCode: String = timeZone
    }
  }
}

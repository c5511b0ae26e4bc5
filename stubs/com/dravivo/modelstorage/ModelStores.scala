// Host stand-in: the stores of the loaded app model (see README, "Host stand-in").
package com.dravivo.modelstorage

import com.dravivo.model.microflows.ModelMicroflow
import com.dravivo.model.projects.ModelModule
import com.dravivo.model.security.{ModelProjectSecurity, ModelSecurityLevel}

import scala.jdk.CollectionConverters._

class ComponentModelStore(modules: Seq[ModelModule]) {
  def getModules: java.util.List[ModelModule] = modules.asJava

  /** The microflows by qualified name. */
  lazy val microflows: Map[String, ModelMicroflow] =
    modules.flatMap(_.documentsOf[ModelMicroflow]).map(m => m.qualifiedName -> m).toMap
}

class ProjectModelStore(val componentStore: ComponentModelStore,
                        security: ModelProjectSecurity = new ModelProjectSecurity(ModelSecurityLevel.CHECKEVERYTHING)) {
  def getSecurity: ModelProjectSecurity = security
}

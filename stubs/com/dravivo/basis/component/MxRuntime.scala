// Host stand-in: the runtime, its main component and core (see README, "Host stand-in"). It holds
// the loaded model, the registered request handlers and model classes, and the log nodes.
package com.dravivo.basis.component

import com.dravivo.basis.conf.Configuration
import com.dravivo.externalinterface.connector.IRequestHandler
import com.dravivo.logging.{ILogManager, ILogNode, LogManager}
import com.dravivo.m2ee.api.{AdminAction, IAppContainer, IMxRuntime}
import com.dravivo.modelstorage.{ComponentModelStore, ModelElement, ProjectModelStore}

import scala.collection.concurrent.TrieMap
import scala.jdk.CollectionConverters._

class MxRuntime(val configuration: Configuration) extends IMxRuntime with IAppContainer {
  private val logManager = new LogManager(configuration.getLogLevel)
  val requestHandlers: TrieMap[String, IRequestHandler] = TrieMap.empty
  val adminActions: TrieMap[String, AdminAction] = TrieMap.empty
  val modelClasses: TrieMap[String, Class[_]] = TrieMap.empty
  private var mainComponent: LocalComponent = _

  def start(store: ProjectModelStore): LocalComponent = {
    mainComponent = new LocalComponent(this, store)
    mainComponent
  }

  def getMainComponent(): LocalComponent = mainComponent
  def getConfiguration: Configuration = configuration
  def getLogManager: ILogManager = logManager
  def getLogger(name: String): ILogNode = logManager.getLogNode(name)
  def getModelProjectStore: ProjectModelStore = mainComponent.projectStore

  def addRequestHandler(path: String, handler: IRequestHandler): Unit = {
    getLogger("Core").info(s"Registered request handler '$path'")
    requestHandlers.put(path, handler)
  }

  def registerModelClasses(classes: java.util.Map[String, Class[_ <: ModelElement]]): Unit =
    modelClasses ++= classes.asScala

  def registerAdminAction(action: AdminAction): Unit = adminActions.put(action.name, action)
}

class LocalComponent(mxRuntime: MxRuntime, val projectStore: ProjectModelStore) {
  val core: InternalCore = new InternalCore(this)
  def runtime(): MxRuntime = mxRuntime
  def store(): ComponentModelStore = projectStore.componentStore
  def configuration: Configuration = mxRuntime.configuration
}

class InternalCore(component: LocalComponent) {
  def getLogger(name: String): ILogNode = component.runtime().getLogger(name)
}

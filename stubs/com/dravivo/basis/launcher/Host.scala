// Host stand-in: the host's part of the start (see README, "Host stand-in"). It starts the
// stand-in runtime with its settings, activates the integration's components, loads the app model
// through the model classes they registered, posts the model-loaded and before-running events, and
// serves HTTP when asked.
package com.dravivo.basis.launcher

import java.io.{File, FileInputStream}
import java.util.Properties

import com.dravivo.basis.component.{InternalCore, LocalComponent, MxRuntime}
import com.dravivo.basis.objectmanagement.MetaModel
import com.dravivo.model.microflows._
import com.dravivo.model.security.{ModelProjectSecurity, ModelSecurityLevel}
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionRegistry
import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.dravivo.basis.conf.Configuration
import com.dravivo.basis.event.EventConstants
import com.dravivo.basis.session.Languages
import com.dravivo.http.internal.InternalHttp
import com.dravivo.integration.internal.{ActorSystemWrapper, InternalIntegrationImpl}
import com.dravivo.basis.objectmanagement.meta.metamodel.ObjectMemberFactory
import com.dravivo.datastorage.DataStorageExt
import com.dravivo.datastorage.utils.Converters
import com.dravivo.integration.data.IntegrationExternalObjectActionsComponent
import com.dravivo.integration.data.internal.InternalIntegrationDataImpl
import com.dravivo.integration.data.odata.ODataBinaryMemberFactory
import com.dravivo.metrics.InternalMetrics
import com.dravivo.model.domainmodels.DomainModels
import com.dravivo.modelstorage.{ComponentModelStore, ModelLoader, ProjectModelStore}

import scala.jdk.CollectionConverters._

class Host(settings: Map[String, String], model: File) {
  val configuration = new Configuration(settings)
  val runtime = new MxRuntime(configuration)
  val activator = new ComponentActivator
  private val registry = new MicroflowActionRegistry
  val metrics = new InternalMetrics
  Seq(runtime, configuration, new InternalHttp(configuration), new Languages("en_US"), registry,
    runtime.connectionBus, metrics, new DataStorageExt(component.core), new Converters).foreach(activator.register)
  runtime.eventSink = (topic, properties) => activator.post(topic, properties.map { case (k, v) => k -> v.asInstanceOf[AnyRef] })
  val components: Seq[AnyRef] = activator.activate(Host.components)
  private val app = new ObjectMapper().readTree(model)
  private val loader = new ModelLoader(Host.hostTypes ++ DomainModels.types ++ runtime.modelClasses)
  private val meta = new MetaModel(app.path("modules").elements().asScala.toSeq.map(m => m.path("name").asText() -> m.path("domainModel")))
  val component: LocalComponent = runtime.start(
    new ProjectModelStore(new ComponentModelStore(loader.load(app), DomainModels.read(app, loader)),
      new ModelProjectSecurity(Option(app.path("security").get("securityLevel")).map(l => ModelSecurityLevel.valueOf(l.asText().toUpperCase))
        .getOrElse(ModelSecurityLevel.CHECKEVERYTHING)),
      configuration.get("scheduled.events.time.zone").getOrElse("UTC")),
    meta, registry)
  meta.modelEntities = component.store().entities
  component.core.store.memberFactories = components.collect { case f: ObjectMemberFactory => f }
  Host.createUsers(component.core, app.path("security"))
  activator.post(EventConstants.ModelLoadedTopic, Map(EventConstants.ModelStore -> component.projectStore))
  activator.post(EventConstants.RuntimeBeforeRunningTopic, Map.empty)

  def serve(): HttpServer = {
    val server = new HttpServer(runtime, configuration.getHttpPort)
    val port = server.start()
    runtime.getLogger("Core").info(s"Serving on http://127.0.0.1:$port/")
    server
  }
}

object Host {
  /** The host's own model types. */
  val hostTypes: Map[String, Class[_]] = Map(
    "Microflows$Microflow" -> classOf[ModelMicroflow],
    "Microflows$MicroflowParameter" -> classOf[ModelMicroflowParameter],
    "Microflows$CreateVariableAction" -> classOf[ModelCreateVariableAction],
    "Microflows$CreateObjectAction" -> classOf[ModelCreateObjectAction],
    "Microflows$MemberChange" -> classOf[ModelMemberChange],
    "Microflows$RetrieveAction" -> classOf[ModelRetrieveAction],
    "Microflows$StringTemplate" -> classOf[ModelStringTemplate],
    "Microflows$TemplateArgument" -> classOf[ModelTemplateArgument])

  /** The app's users and their roles, as System.User and System.UserRole objects. */
  def createUsers(core: InternalCore, security: JsonNode): Unit = {
    val context = core.createSystemContext()
    core.guestRoles = security.path("guestRoles").elements().asScala.map(_.asText()).toSeq
    val roles = security.path("userRoles").elements().asScala.map { r =>
      val role = core.instantiate(context, "System.UserRole")
      role.setValue(context, "Name", r.asText())
      r.asText() -> core.commit(context, role)
    }.toMap
    security.path("users").elements().asScala.foreach { u =>
      val user = core.instantiate(context, "System.User")
      user.setValue(context, "Name", u.path("name").asText())
      user.setValue(context, "Password", u.path("password").asText())
      user.setValue(context, "Active", java.lang.Boolean.valueOf(u.path("active").asBoolean(true)))
      user.setValue(context, "WebServiceUser", java.lang.Boolean.valueOf(u.path("webServiceUser").asBoolean(false)))
      user.setValue(context, "System.UserRoles", u.path("roles").elements().asScala.map(r => roles(r.asText())).toSeq.asJava)
      core.commit(context, user)
    }
  }

  /** What the host activates of this code. */
  val components: Seq[Class[_]] = Seq(classOf[ActorSystemWrapper], classOf[InternalIntegrationImpl],
    classOf[InternalIntegrationDataImpl], classOf[IntegrationExternalObjectActionsComponent], classOf[ODataBinaryMemberFactory])

  /** Settings from a properties file; a system property of the same name wins. */
  def settings(file: File): Map[String, String] = {
    val properties = new Properties()
    val in = new FileInputStream(file)
    try properties.load(in) finally in.close()
    properties.asScala.toMap ++ System.getProperties.asScala.filter { case (k, _) => properties.containsKey(k) }
  }
}

/** Starts the app model of args(0) with the settings of args(1) and serves until stopped. */
object Launcher {
  def main(args: Array[String]): Unit = {
    val host = new Host(Host.settings(new File(args(1))), new File(args(0)))
    host.serve()
    Thread.currentThread().join()
  }
}

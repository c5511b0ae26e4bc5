// Host stand-in: the runtime, its main component and core (see README, "Host stand-in"). It holds
// the loaded model, the registered request handlers and model classes, and the log nodes.
package com.dravivo.basis.component

import com.dravivo.basis.action.Context
import com.dravivo.basis.conf.Configuration
import com.dravivo.basis.objectmanagement.{DravivoIdentifier, DravivoObject, MetaModel, ObjectStore}
import com.dravivo.basis.session.{Session, User}
import com.dravivo.basis.value.DravivoValue
import com.dravivo.basis.util.DataType
import com.dravivo.core.internal.ICore
import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.modules.microflowengine.MicroflowEngine
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionRegistry
import com.dravivo.systemwideinterfaces.core.{IContext, IDataType, IDravivoIdentifier, IDravivoObject, ISession}
import com.dravivo.systemwideinterfaces.core.meta.{IMetaAssociation, IMetaObject, IMetaPrimitive}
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

  def start(store: ProjectModelStore, meta: MetaModel, registry: MicroflowActionRegistry): LocalComponent = {
    mainComponent = new LocalComponent(this, store, meta, registry)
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

class LocalComponent(mxRuntime: MxRuntime, val projectStore: ProjectModelStore, meta: MetaModel,
                     registry: MicroflowActionRegistry) {
  val core: InternalCore = new InternalCore(this, new ObjectStore(meta))
  private val engine = new MicroflowEngine(core, registry)
  def runtime(): MxRuntime = mxRuntime
  def store(): ComponentModelStore = projectStore.componentStore
  def configuration: Configuration = mxRuntime.configuration
  def microflowEngine(): MicroflowEngine = engine
}

/** The core: objects, meta model, data types, sessions and microflow calls. */
class InternalCore(val component: LocalComponent, val store: ObjectStore) extends ICore with com.dravivo.core.ICore {
  private val sessions = TrieMap.empty[ISession, Unit]

  def getLogger(name: String): ILogNode = component.runtime().getLogger(name)

  def getMetaObject(entity: String): IMetaObject = store.meta.entities.get(entity).orNull
  def getMetaAssociation(association: String): IMetaAssociation = store.meta.associations.get(association).orNull
  def getMetaPrimitive(qualifiedAttribute: String): IMetaPrimitive = {
    val (entity, attribute) = qualifiedAttribute.splitAt(qualifiedAttribute.lastIndexOf('.'))
    Option(getMetaObject(entity)).map(_.getMetaPrimitive(attribute.stripPrefix("."))).orNull
  }
  def isSubClassOf(superEntity: String, entity: String): Boolean = Option(getMetaObject(entity)).exists(_.isSubClassOf(superEntity))
  def isSubClassOf(superObject: IMetaObject, meta: IMetaObject): Boolean = meta.isSubClassOf(superObject.getName)

  def createDravivoIdentifier(guid: Long): IDravivoIdentifier =
    store.get(guid).map(_.getId).getOrElse(new DravivoIdentifier(guid, null, store))
  def createDataType(dataType: String): IDataType = DataType.fromString(dataType)
  def createDataType(entity: String, attribute: String): IDataType = {
    val p = getMetaPrimitive(entity + "." + attribute)
    if (p == null) throw new IllegalArgumentException(s"No attribute '$attribute' in entity '$entity'")
    DataType.fromString(p.getType match {
      case IMetaPrimitive.PrimitiveType.DateTime => "DateTime"
      case IMetaPrimitive.PrimitiveType.Enum => "Enum"
      case t => t.name
    }).copy(enumValues = Option(p.getEnumeration).flatMap(store.meta.enumerations.get).getOrElse(Nil))
  }
  def getInputParameters(microflow: String): java.util.Map[String, IDataType] =
    component.microflowEngine().getMicroflowInputParameterTypes(microflow).asJava
  def getReturnType(microflow: String): IDataType = component.microflowEngine().getMicroflowReturnType(microflow)

  def createSystemContext(): Context = new Context(this, new Session(this, None, "System", Nil), true)

  /** Basic login against the System.User objects; answers null when the name or password is wrong. */
  def login(userName: String, password: String, request: IMxRuntimeRequest): ISession =
    store.all("System.User").find(u => u.getValue(null, "Name") == userName && u.getValue(null, "Password") == password)
      .map(openSession(_): ISession).orNull

  /** A new session of a System.User object, with its roles. */
  def openSession(user: IDravivoObject): Session = {
    val roles = store.byPath(user, "System.UserRoles").map(_.getValue(null, "Name").toString)
    val session = new Session(this, Some(user), user.getValue(null, "Name").toString, roles)
    sessions.put(session, ())
    session
  }

  def authenticate(context: IContext, user: User, password: String): Boolean =
    user.getDravivoObject.getValue(context, "Password") == password
  def isInDevelopment: Boolean = component.configuration.isInDevelopment
  def getConfiguration: Configuration = component.configuration

  /** Runs a microflow with Java values by parameter name; answers the Java value of its result. */
  def execute(context: IContext, microflow: String, withTransaction: Boolean, parameters: java.util.Map[String, Object]): Object = {
    if (withTransaction) context.startTransaction()
    val result = component.microflowEngine().execute(context, microflow, parameters.asScala.toMap.map { case (k, v) => k -> DravivoValue(v) })
    if (withTransaction) context.endTransaction()
    result.javaValue
  }

  private val fileContents = TrieMap.empty[Long, Array[Byte]]
  def storeFileDocumentContent(context: IContext, o: IDravivoObject, content: java.io.InputStream): Unit = {
    fileContents.put(o.getId.toLong, if (content == null) Array.emptyByteArray else content.readAllBytes())
    o.setValue(context, "HasContents", java.lang.Boolean.valueOf(content != null))
    o.setValue(context, "Size", java.lang.Long.valueOf(fileContents(o.getId.toLong).length.toLong))
    commit(context, o)
  }
  def getFileDocumentContent(context: IContext, o: IDravivoObject): java.io.InputStream =
    new java.io.ByteArrayInputStream(fileContents.getOrElse(o.getId.toLong, Array.emptyByteArray))
  @throws[com.dravivo.core.CoreException]
  def retrieveIdList(context: IContext, ids: java.util.List[IDravivoIdentifier]): java.util.List[IDravivoObject] =
    ids.asScala.flatMap(id => store.get(id.toLong)).map(o => o: IDravivoObject).asJava
  def logout(session: ISession): Unit = sessions.remove(session)
  def getNumberConcurrentSessions: Int = sessions.size

  def instantiate(context: IContext, entity: String): IDravivoObject = store.create(entity)
  def instantiateLocal(context: IContext, entity: String, init: Boolean): IDravivoObject = store.create(entity)
  def commit(context: IContext, o: IDravivoObject): IDravivoObject = { store.commit(o.asInstanceOf[DravivoObject]); o }
  def delete(context: IContext, o: IDravivoObject): Boolean = { store.delete(o); true }
  @throws[com.dravivo.core.CoreException]
  def retrieveId(context: IContext, id: IDravivoIdentifier): IDravivoObject = store.get(id.toLong).orNull
  @throws[com.dravivo.core.CoreException]
  def retrieveByPath(context: IContext, o: IDravivoObject, association: String): java.util.List[IDravivoObject] =
    store.byPath(o, association).asJava
  def retrieveBulkByPath(context: IContext, objects: List[IDravivoObject], association: String,
                         entity: Option[String]): Map[IDravivoObject, List[IDravivoObject]] =
    objects.map(o => o -> store.byPath(o, association).filter(r => entity.forall(r.getMetaObject.isSubClassOf)).toList).toMap
}

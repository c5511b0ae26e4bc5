// Host stand-in: the runtime, its main component and core (see README, "Host stand-in"). It holds
// the loaded model, the registered request handlers and model classes, and the log nodes.
package com.dravivo.basis.component

import com.dravivo.basis.action.Context
import com.dravivo.basis.actionmanagement.ActionManager
import com.dravivo.core.CoreRuntimeException
import com.dravivo.storage.FileNotFoundInStorageException
import com.dravivo.systemwideinterfaces.core.AuthenticationRuntimeException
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
  val connectionBus = new com.dravivo.connectionbus.ConnectionBusImpl(() => com.dravivo.basis.objectmanagement.ObjectStore.nextId())
  val licenseUtil = new com.dravivo.basis.util.license.LicenseUtil
  /** Where sent events go (the component activator posts them to the handlers of their topic). */
  @volatile var eventSink: (String, Map[String, Any]) => Unit = (_, _) => ()

  def sendEvent(topic: String, properties: (String, Any)*): Unit = eventSink(topic, properties.toMap)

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
  val dataStorage: com.dravivo.datastorage.DataStorageExt = new com.dravivo.datastorage.DataStorageExt(core)
  private val engine = new MicroflowEngine(core, registry)
  def runtime(): MxRuntime = mxRuntime
  def store(): ComponentModelStore = projectStore.componentStore
  def configuration: Configuration = mxRuntime.configuration
  def microflowEngine(): MicroflowEngine = engine
  val actionManager: ActionManager = new ActionManager
  val fileDocumentProcessor: FileDocumentProcessor = new FileDocumentProcessor(core)
  def connectionBus(): com.dravivo.connectionbus.ConnectionBusImpl = mxRuntime.connectionBus
  def licenseUtil(): com.dravivo.basis.util.license.LicenseUtil = mxRuntime.licenseUtil
  def runtimeConfiguration(): RuntimeConfiguration = new RuntimeConfiguration(configuration)
  /** The component's object cache: the stand-in keeps every object in its store. */
  def mxObjectCache(): ObjectStore = core.store
}

/** The contents of file documents, kept in memory by object id. */
class FileDocumentProcessor(core: InternalCore) {
  def getFileDocumentFileLength(context: IContext, fileDocument: IDravivoObject): Long =
    core.fileContents.getOrElse(fileDocument.getId.toLong,
      throw new FileNotFoundInStorageException(s"No content stored for $fileDocument")).length.toLong
}

class RuntimeConfiguration(configuration: Configuration) {
  def useMimeDecoderForBase64: Boolean = configuration.get("use.mime.decoder.for.base64").contains("true")
}

/** A call of a microflow with its arguments by parameter name; `execute` answers its return value. */
class MicroflowCall(component: LocalComponent, microflow: String, arguments: Map[String, AnyRef]) {
  def withParam(name: String, value: AnyRef): MicroflowCall = new MicroflowCall(component, microflow, arguments + (name -> value))
  def execute[T](context: IContext): T =
    component.microflowEngine().execute(context, microflow, arguments.map { case (k, v) => k -> com.dravivo.basis.value.DravivoValue(v) })
      .javaValue.asInstanceOf[T]
}

/** The core: objects, meta model, data types, sessions and microflow calls. */
class InternalCore(val component: LocalComponent, val store: ObjectStore) extends ICore with com.dravivo.core.ICore {
  private val sessions = TrieMap.empty[ISession, Unit]

  store.component = component

  def getLogger(name: String): ILogNode = component.runtime().getLogger(name)

  def microflowCall(microflow: String): MicroflowCall = new MicroflowCall(component, microflow, Map.empty)

  /** The language of a context's user: the app's default language. */
  def getLanguage(context: IContext): com.dravivo.systemwideinterfaces.core.ILanguage = new com.dravivo.systemwideinterfaces.core.ILanguage {
    def getCode: String = component.configuration.get("default.language").getOrElse("en_US")
    def getDravivoObject: IDravivoObject = null
  }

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

  /** Basic login against the System.User objects; a wrong name or password fails as the host's login does. */
  def login(userName: String, password: String, request: IMxRuntimeRequest): ISession =
    store.all("System.User").find(u => u.getValue(null, "Name") == userName && u.getValue(null, "Password") == password)
      .map { user =>
        val roles = store.byPath(user, "System.UserRoles").map(_.getValue(null, "Name").toString)
        val session = new Session(this, Some(user), userName, roles)
        sessions.put(session, ())
        session: ISession
      }.getOrElse(throw new CoreRuntimeException("Login failed",
        new AuthenticationRuntimeException(s"Login FAILED: invalid user name or password for user '$userName'.")))

  /** The roles of anonymous users: the "guestRoles" of the app model's "security" part. */
  var guestRoles: Seq[String] = Nil

  /** A session of a new anonymous user. */
  def initializeGuestSession: ISession = {
    val session = new Session(this, None, "Anonymous_" + java.util.UUID.randomUUID(), guestRoles)
    sessions.put(session, ())
    session
  }

  /** A new session of a System.User object, with its roles. */
  def openSession(user: IDravivoObject): Session = {
    val roles = store.byPath(user, "System.UserRoles").map(_.getValue(null, "Name").toString)
    val session = new Session(this, Some(user), user.getValue(null, "Name").toString, roles)
    sessions.put(session, ())
    session
  }

  /** The user of this name, or null when there is none. */
  def getUser(context: IContext, name: String): User =
    Option(new User(component, context, name)).filter(_.getDravivoObject != null).orNull

  /** A new session of a user (the id is the host's own; the stand-in makes one per session). */
  def initializeSession(user: com.dravivo.systemwideinterfaces.core.IUser, sessionId: String): Session =
    openSession(new User(component, createSystemContext(), user.getName).getDravivoObject)

  /** The open session whose id the request's session cookie holds (the stand-in's login sets it). */
  def activeSession(request: IMxRuntimeRequest): Option[Session] =
    Option(request.getHttpServletRequest.getCookies).toSeq.flatten.filter(_.getName == Session.Cookie)
      .flatMap(cookie => sessions.keys.collectFirst { case s: Session if s.id == cookie.getValue => s }).headOption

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

  @throws[com.dravivo.core.CoreException]
  def retrieveIdList(context: IContext, ids: java.util.List[IDravivoIdentifier]): java.util.List[IDravivoObject] =
    ids.asScala.flatMap(id => store.get(id.toLong)).map(o => o: IDravivoObject).asJava
  def logout(session: ISession): Unit = sessions.remove(session)
  def getNumberConcurrentSessions: Int = sessions.size

  def instantiate(context: IContext, entity: String): IDravivoObject = created(context, store.create(entity))
  def instantiateLocal(context: IContext, entity: String, init: Boolean): IDravivoObject = {
    val o = created(context, store.create(entity))
    // An initialized object gets its defaults; of the System entities, a response starts as 200 (OK).
    if (init && isSubClassOf("System.HttpResponse", entity)) o.setValue(context, "StatusCode", Integer.valueOf(200))
    o
  }
  private def created(context: IContext, o: DravivoObject): IDravivoObject = {
    context match { case c: Context => c.onCreate(o) case _ => }
    o
  }

  /** File document contents by object id. */
  val fileContents: TrieMap[Long, Array[Byte]] = TrieMap.empty
  def commit(context: IContext, o: IDravivoObject): IDravivoObject = { store.commit(o.asInstanceOf[DravivoObject]); o }
  def delete(context: IContext, o: IDravivoObject): Boolean = { store.delete(o); true }
  /** A retrieve of an external entity's objects, through the data source of the connection bus. */
  def retrieveXPathQuery(context: IContext, xpath: String, amount: Int, offset: Int,
                         sort: java.util.Map[String, String]): java.util.List[IDravivoObject] =
    com.dravivo.datastorage.ExternalQueries.retrieve(this, context, xpath, amount, offset, sort.asScala.toSeq).asJava
  @throws[com.dravivo.core.CoreException]
  def retrieveId(context: IContext, id: IDravivoIdentifier): IDravivoObject = store.get(id.toLong).orNull
  @throws[com.dravivo.core.CoreException]
  def retrieveByPath(context: IContext, o: IDravivoObject, association: String): java.util.List[IDravivoObject] =
    store.byPath(o, association).asJava

  /** The contents of a file document; empty when none are stored. */
  def getFileDocumentContent(context: IContext, fileDocument: IDravivoObject): java.io.InputStream =
    new java.io.ByteArrayInputStream(fileContents.getOrElse(fileDocument.getId.toLong, Array.emptyByteArray))

  def storeFileDocumentContent(context: IContext, fileDocument: IDravivoObject, content: java.io.InputStream): Unit = {
    val bytes = try content.readAllBytes() finally content.close()
    fileContents.put(fileDocument.getId.toLong, bytes)
    fileDocument.setValue(context, "HasContents", java.lang.Boolean.TRUE)
    fileDocument.setValue(context, "Size", java.lang.Long.valueOf(bytes.length.toLong))
    commit(context, fileDocument)
  }

  def commitWithoutEvents(context: IContext, objects: java.util.List[IDravivoObject]): Unit =
    objects.asScala.foreach(commit(context, _))

  /**
   * The query is a format whose arguments are escaped for XML; the subset answered is
   * "//Module.Entity[Member='value' and ...]", compared on the members' text.
   */
  def retrieveXPathQueryEscaped(context: IContext, query: String, args: String*): java.util.List[IDravivoObject] = {
    val Query = """//([\w.]+)\[(.*)\]""".r
    val Query(entity, conditions) = String.format(query, args: _*)
    val Condition = """\s*([\w.]+)\s*=\s*'(.*)'\s*""".r
    val wanted = conditions.split(" and ").toSeq.map { case Condition(member, value) =>
      member -> org.apache.commons.lang3.StringEscapeUtils.unescapeXml(value) }
    def text(value: AnyRef): String = value match {
      case d: java.util.Date => String.valueOf(d.getTime)
      case d: java.math.BigDecimal => d.stripTrailingZeros.toPlainString
      case v => String.valueOf(v)
    }
    store.all(entity).filter(o => wanted.forall { case (m, v) =>
      o.getValue(context, m) != null && (text(o.getValue(context, m)) == v ||
        scala.util.Try(new java.math.BigDecimal(v).compareTo(new java.math.BigDecimal(text(o.getValue(context, m)))) == 0).getOrElse(false))
    }).map(o => o: IDravivoObject).asJava
  }

  def retrieveBulkByPath(context: IContext, objects: List[IDravivoObject], association: String,
                         entity: Option[String]): Map[IDravivoObject, List[IDravivoObject]] =
    objects.map(o => o -> store.byPath(o, association).filter(r => entity.forall(r.getMetaObject.isSubClassOf)).toList).toMap
}

// Host stand-in: the meta model of the app's entities, associations and enumerations, read from the
// domain models of the app model and the System module the code uses (see README, "Host stand-in").
package com.dravivo.basis.objectmanagement

import java.nio.charset.StandardCharsets
import java.util.UUID

import com.fasterxml.jackson.databind.JsonNode
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.{AssociationOwner, AssociationType}
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType
import com.dravivo.systemwideinterfaces.core.meta.{IMetaAssociation, IMetaObject, IMetaPrimitive}

import scala.jdk.CollectionConverters._

class MetaPrimitive(val getName: String, val getType: PrimitiveType, val getEnumeration: String, parent: => MetaObject)
  extends IMetaPrimitive {
  def getParent: IMetaObject = parent
  def isVirtual: Boolean = false
  def getVirtualActionName: String = null
  def hasMetaDataAccess(context: IContext): Boolean = true
}

class MetaAssociation(val getName: String, parentName: String, childName: String, val getType: AssociationType,
                      val getOwner: AssociationOwner, model: => MetaModel) extends IMetaAssociation {
  def getParent: IMetaObject = model.entity(parentName)
  def getChild: IMetaObject = model.entity(childName)
  def hasMetaDataAccess(context: IContext): Boolean = true
}

class MetaObject(val getName: String, superName: Option[String], primitives: Seq[(String, PrimitiveType, String)],
                 val isPersistable: Boolean, model: => MetaModel, readRoles: Seq[String] = Nil) extends meta.metamodel.MetaObject {
  def getModelEntity: com.dravivo.model.domainmodels.ModelEntity = model.modelEntities.get(getName).orNull
  private lazy val own = primitives.map { case (n, t, e) => n -> new MetaPrimitive(n, t, e, this) }.toMap
  lazy val all: Map[String, IMetaPrimitive] = superName.map(model.entity(_).all).getOrElse(Map.empty) ++ own
  def getSuperObject: MetaObject = superName.map(model.entity(_)).orNull
  def getMetaPrimitive(name: String): IMetaPrimitive = all.getOrElse(name.split('.').last, null)
  def getMetaPrimitives: java.util.Collection[IMetaPrimitive] = all.values.toSeq.asJava
  private def chain = Iterator.iterate(this)(_.getSuperObject).takeWhile(_ != null).toSeq
  def getMetaAssociationParent(name: String): IMetaAssociation =
    model.associations.get(name).filter(a => isSubClassOf(a.getParent.getName)).orNull
  def getMetaAssociationChild(name: String): IMetaAssociation =
    model.associations.get(name).filter(a => isSubClassOf(a.getChild.getName)).orNull
  def getMetaAssociationsParent: java.util.Collection[IMetaAssociation] =
    model.associations.values.filter(a => isSubClassOf(a.getParent.getName)).toSeq.map(a => a: IMetaAssociation).asJava
  def isSubClassOf(entity: String): Boolean = chain.exists(_.getName == entity)
  /** An entity with read roles is seen only by a user with one of them (or a sudo context). */
  def hasMetaDataAccess(context: IContext): Boolean =
    readRoles.isEmpty || context == null || context.isSudo ||
      Option(context.getSession).exists(_.getUserRolesNames.asScala.exists(readRoles.contains))
  def isFileDocument: Boolean = isSubClassOf("System.FileDocument")
  def getModelGUID: UUID = UUID.nameUUIDFromBytes(getName.getBytes(StandardCharsets.UTF_8))
}

class MetaModel(domainModels: Seq[(String, JsonNode)]) {
  /** The entities as model elements, by qualified name. */
  @volatile var modelEntities: Map[String, com.dravivo.model.domainmodels.ModelEntity] = Map.empty

  private def primitiveType(name: String): PrimitiveType =
    if (name == "Enumeration") PrimitiveType.Enum else PrimitiveType.valueOf(name)

  /** The System module's entities that the integration uses. */
  private val system: Seq[(String, Option[String], Seq[(String, PrimitiveType, String)])] = Seq(
    ("System.FileDocument", None, Seq(("Name", PrimitiveType.String, null), ("Size", PrimitiveType.Long, null),
      ("HasContents", PrimitiveType.Boolean, null))),
    ("System.Image", Some("System.FileDocument"), Nil),
    ("System.HttpMessage", None, Seq(("HttpVersion", PrimitiveType.String, null), ("Content", PrimitiveType.String, null))),
    ("System.HttpRequest", Some("System.HttpMessage"), Seq(("Uri", PrimitiveType.String, null))),
    ("System.HttpResponse", Some("System.HttpMessage"), Seq(("StatusCode", PrimitiveType.Integer, null),
      ("ReasonPhrase", PrimitiveType.String, null))),
    ("System.HttpHeader", None, Seq(("Key", PrimitiveType.String, null), ("Value", PrimitiveType.String, null))),
    ("System.User", None, Seq(("Name", PrimitiveType.String, null), ("Password", PrimitiveType.HashString, null),
      ("Active", PrimitiveType.Boolean, null), ("Blocked", PrimitiveType.Boolean, null), ("WebServiceUser", PrimitiveType.Boolean, null),
      ("FailedLogins", PrimitiveType.Integer, null), ("LastLogin", PrimitiveType.DateTime, null))),
    ("System.UserRole", None, Seq(("Name", PrimitiveType.String, null))),
    ("System.Language", None, Seq(("Code", PrimitiveType.String, null)))
  )

  val entities: Map[String, MetaObject] = (system.map { case (n, s, p) => new MetaObject(n, s, p, true, this) } ++
    domainModels.flatMap { case (module, dm) =>
      dm.path("entities").elements().asScala.map { e =>
        def qualify(n: String) = if (n.contains('.')) n else module + "." + n
        new MetaObject(qualify(e.path("name").asText()),
          Option(e.get("generalization")).map(g => qualify(g.asText())),
          e.path("attributes").elements().asScala.toSeq.map(a =>
            (a.path("name").asText(), primitiveType(a.path("type").asText()), Option(a.get("enumeration")).map(_.asText()).orNull)),
          !e.has("persistable") || e.get("persistable").asBoolean(), this,
          e.path("readRoles").elements().asScala.map(_.asText()).toSeq)
      }
    }).map(m => m.getName -> m).toMap

  val associations: Map[String, MetaAssociation] = (Seq(
    new MetaAssociation("System.HttpHeaders", "System.HttpHeader", "System.HttpMessage", AssociationType.REFERENCE, AssociationOwner.DEFAULT, this),
    new MetaAssociation("System.UserRoles", "System.User", "System.UserRole", AssociationType.REFERENCESET, AssociationOwner.DEFAULT, this)
  ) ++ domainModels.flatMap { case (module, dm) =>
    dm.path("associations").elements().asScala.map { a =>
      def qualify(n: String) = if (n.contains('.')) n else module + "." + n
      new MetaAssociation(qualify(a.path("name").asText()), qualify(a.path("parent").asText()), qualify(a.path("child").asText()),
        if (a.path("type").asText() == "ReferenceSet") AssociationType.REFERENCESET else AssociationType.REFERENCE,
        if (a.path("owner").asText() == "Both") AssociationOwner.BOTH else AssociationOwner.DEFAULT, this)
    }
  }).map(a => a.getName -> a).toMap

  /** Enumerations by qualified name, each with its values. */
  val enumerations: Map[String, Seq[String]] = domainModels.flatMap { case (module, dm) =>
    dm.path("enumerations").elements().asScala.map(e =>
      (module + "." + e.path("name").asText()) -> e.path("values").elements().asScala.map(_.asText()).toSeq)
  }.toMap

  def entity(name: String): MetaObject =
    entities.getOrElse(name, throw new IllegalArgumentException(s"Unknown entity '$name'"))
}

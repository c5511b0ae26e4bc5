package com.dravivo.integration.model.odata

import com.dravivo.integration.model.QualifiedAssociationName
import com.dravivo.integration.model.rest.{ModelChangeNotSupported, ModelPublishedODataMicroflow, ModelPublishedODataService, ModelPublishedRestResource}
import com.dravivo.integration.model.webservices.{ModelDataAssociation, ModelDataAttribute, ModelDataMember}
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.AssociationType
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType
import com.dravivo.systemwideinterfaces.core.meta.{IMetaAssociation, IMetaObject, IMetaPrimitive}

/**
 * A published OData service as its requests use it: the model document joined with the meta model
 * of the entities, attributes and associations that its resources publish.
 */
case class PublishedODataService(model: ModelPublishedODataService,
                                 name: String,
                                 entities: IndexedSeq[DataEntity],
                                 enumerations: Seq[PublishedODataEnumeration],
                                 microflows: Seq[PublishedODataMicroflow])

object PublishedODataService {
  /** Joins the service's resources with the meta model; `metaObject` answers an entity's meta object. */
  def apply(model: ModelPublishedODataService, metaObject: String => IMetaObject): PublishedODataService = {
    val entities = model.resources.toIndexedSeq.map { resource =>
      val meta = metaObject(resource.dataEntity.entity)
      val members: IndexedSeq[DataMember] = resource.dataEntity.childMembers.flatMap {
        case a: ModelDataAttribute =>
          Option(meta.getMetaPrimitive(a.getAttribute)).map(p => DataAttribute(a, p))
        case a: ModelDataAssociation =>
          Option(meta.getMetaAssociationParent(a.getAssociation)).orElse(Option(meta.getMetaAssociationChild(a.getAssociation)))
            .map(m => DataAssociation(a, m, resource.dataEntity.entity))
        case _ => None
      }
      DataEntity(resource, members, meta)
    }
    val enumerations = entities.flatMap(_.attributes).map(_.valueType).collect { case e: EnumValue => e.enumerationName }.distinct
      .map(e => PublishedODataEnumeration(e, PublishedODataEnumeration.Model(e), e.split('.').last, Nil))
    PublishedODataService(model, model.name, entities, enumerations, model.microflows.map(PublishedODataMicroflow))
  }
}

/** An unbound action of a service: a microflow under its exposed name. */
case class PublishedODataMicroflow(model: ModelPublishedODataMicroflow)

case class PublishedODataEnumeration(qualifiedExposedName: String, model: PublishedODataEnumeration.Model, name: String,
                                     values: Seq[PublishedODataEnumerationValue])

object PublishedODataEnumeration {
  case class Model(enumeration: String)
}

case class PublishedODataEnumerationValue(model: PublishedODataEnumerationValue.Model, name: String)

object PublishedODataEnumerationValue {
  case class Model(exposedName: String)
}

/** The type of a published member as a change request validates it. */
trait ValidationDataType

object ValidationDataType {
  case object ReadOnlyMember extends ValidationDataType
}

sealed trait ValueType

case class PrimitiveValue(primitiveType: PrimitiveType) extends ValueType {
  def isNumber: Boolean = Seq(PrimitiveType.Integer, PrimitiveType.Long, PrimitiveType.Decimal, PrimitiveType.AutoNumber)
    .contains(primitiveType)
}

case class EnumValue(enumerationName: String, values: Seq[String] = Nil) extends ValueType {
  /** The enumeration value published under this name. */
  def getValue(exposedName: String): Option[String] = values.find(_ == exposedName)
}

/** A published entity set with its entity. */
case class DataEntity(model: ModelPublishedRestResource, members: IndexedSeq[DataMember], meta: IMetaObject) {
  def internalName: String = model.dataEntity.entity

  def exposedName: String = model.dataEntity.exposedName

  def metaObject(): IMetaObject = meta

  def attributes: IndexedSeq[DataAttribute] = members.collect { case a: DataAttribute => a }

  def associations: IndexedSeq[DataAssociation] = members.collect { case a: DataAssociation => a }

  /** The attributes marked as key, or the object's id when none is. */
  def keyMembers: Either[DataSystemId, Seq[DataAttribute]] = attributes.filter(_.model.isKey) match {
    case Seq() => Left(DataSystemId())
    case keys => Right(keys)
  }

  def hasMetaDataAccess(context: IContext): Boolean = meta.hasMetaDataAccess(context)

  def isPersistable: Boolean = meta.isPersistable

  def insertable: Boolean = !model.insertMode.isInstanceOf[ModelChangeNotSupported]

  def updatable: Boolean = !model.updateMode.isInstanceOf[ModelChangeNotSupported]

  def deletable: Boolean = !model.deleteMode.isInstanceOf[ModelChangeNotSupported]

  /** A member by its internal name. */
  def getMember(internalName: String): Option[DataMember] = members.find {
    case p: DataPrimitive => p.internalName == internalName
    case a: DataAssociation => a.internalName.toString == internalName
  }

  def getAssociationByExposedName(exposedName: String): Option[DataAssociation] =
    associations.find(_.exposedName == exposedName)

  /** The readable attributes that the selection (XPath member paths) names; all when it is empty. */
  def getReadableAttributes(selection: List[String], context: IContext): IndexedSeq[DataPrimitive] =
    attributes.filter(a => a.hasReadAccess(context) && (selection.isEmpty || selection.contains(a.internalName)))

  /** The readable associations that the selection goes through; all when it is empty. */
  def getReadableAssociations(selection: List[String], context: IContext): IndexedSeq[DataAssociation] =
    associations.filter(a => a.hasReadAccess(context) && (selection.isEmpty || selection.exists(_.startsWith(a.path))))
}

trait DataMember {
  def exposedName: String

  def model: ModelDataMember

  def hasReadAccess(context: IContext): Boolean
}

trait DataPrimitive extends DataMember {
  def internalName: String
}

/** The object's own id, published as the key when no attribute is. */
case class DataSystemId() extends DataPrimitive {
  val exposedName: String = "ID"
  val internalName: String = "ID"
  def model: ModelDataMember = null
  def hasReadAccess(context: IContext): Boolean = true
}

case class DataAttribute(model: ModelDataAttribute, metaPrimitive: IMetaPrimitive) extends DataPrimitive with ValidationDataType {
  def internalName: String = metaPrimitive.getName

  def exposedName: String = model.getElementName

  def primitiveType: PrimitiveType = metaPrimitive.getType

  def valueType: ValueType =
    if (primitiveType == PrimitiveType.Enum) EnumValue(metaPrimitive.getEnumeration) else PrimitiveValue(primitiveType)

  def isNillable: Boolean = model.getIsNillable

  def hasReadAccess(context: IContext): Boolean = metaPrimitive.hasMetaDataAccess(context)
}

/** How an association links the entity that publishes it (`owner`) with the other one. */
sealed trait AssociationCardinality

case class ManyToManyReference(parent: String, child: String) extends AssociationCardinality {
  def isParentWithName(name: String): Boolean = name == parent
  def isChildWithName(name: String): Boolean = name == child
}

case class OneToManyReference(parent: String, child: String) extends AssociationCardinality {
  def isParentWithName(name: String): Boolean = name == parent
  def isChildWithName(name: String): Boolean = name == child
}

case class OneToOneReference() extends AssociationCardinality

case class DataAssociation(model: ModelDataAssociation, metaAssociation: IMetaAssociation, owner: String)
  extends DataMember with ValidationDataType {
  def internalName: QualifiedAssociationName = QualifiedAssociationName(metaAssociation.getName)

  def exposedName: String = model.getElementName

  def associatedEntityName: String = model.entity

  def associatedEntity(service: PublishedODataService): Option[DataEntity] =
    service.entities.find(_.internalName == model.entity)

  /** The entity whose members hold this association. */
  def containingEntity(service: PublishedODataService): DataEntity =
    service.entities.find(e => e.internalName == owner && e.associations.contains(this)).get

  /** The start of a member path (XPath) through this association. */
  def path: String = s"${metaAssociation.getName}/${model.entity}/"

  /** A reference gives one object from its parent side, where the referred entity is the child. */
  def isSingleResult(target: IMetaObject): Boolean =
    metaAssociation.getType == AssociationType.REFERENCE && target.isSubClassOf(metaAssociation.getChild.getName) &&
      owner != metaAssociation.getChild.getName

  /**
   * The ends by the exposed name under which each is published: the child is the end that holds
   * the reference (it may set it), the parent the end that is referred to.
   */
  def cardinality: AssociationCardinality = metaAssociation.getType match {
    case AssociationType.REFERENCESET => ManyToManyReference(if (isOwnerParent) "" else exposedName, if (isOwnerParent) exposedName else "")
    case AssociationType.REFERENCE => OneToManyReference(if (isOwnerParent) "" else exposedName, if (isOwnerParent) exposedName else "")
  }

  private def isOwnerParent: Boolean = metaAssociation.getParent.getName == owner

  def hasReadAccess(context: IContext): Boolean = metaAssociation.hasMetaDataAccess(context)
}

// Host stand-in: the data storage's model of entity, member and association types, as the query
// tree names them (see README, "Host stand-in").
package com.dravivo.datastorage.model

import java.util.UUID

object Model {
  trait ModelType {
    def id(): UUID
    def name: String
  }

  trait ModelEntityType extends ModelType

  trait ModelMemberType extends ModelType {
    def parent: ModelEntityType
    def dataType: MemberDataType
    def isIdAttribute(): Boolean = false
  }

  trait ModelAttributeType extends ModelMemberType

  trait ModelAssociationType extends ModelType {
    def parent: ModelEntityType
    def child: ModelEntityType
    def definedLeft: ModelEntityType
    def definedRight: ModelEntityType
    def definedCardinality(): Association.Cardinality
    def isReversed: Boolean
    def reverse: ModelAssociationType
  }

  /** An entity type of the meta model, with its id from the entity's model GUID. */
  case class EntityType(name: String, guid: UUID) extends ModelEntityType {
    def id(): UUID = guid
  }

  case class AttributeType(name: String, parent: ModelEntityType, dataType: MemberDataType) extends ModelAttributeType {
    def id(): UUID = UUID.nameUUIDFromBytes(s"${parent.name}.$name".getBytes("UTF-8"))
  }

  /** The ID member of an entity. */
  case class IdAttributeType(parent: ModelEntityType) extends ModelAttributeType {
    def id(): UUID = UUID.nameUUIDFromBytes(s"${parent.name}.ID".getBytes("UTF-8"))
    def name: String = "ID"
    def dataType: MemberDataType = MemberDataType.Long()
    override def isIdAttribute(): Boolean = true
  }

  case class AssociationType(name: String, parent: ModelEntityType, child: ModelEntityType,
                             cardinality: Association.Cardinality, isReversed: Boolean = false) extends ModelAssociationType {
    def id(): UUID = UUID.nameUUIDFromBytes(name.getBytes("UTF-8"))
    def definedCardinality(): Association.Cardinality = cardinality
    def definedLeft: ModelEntityType = if (isReversed) child else parent
    def definedRight: ModelEntityType = if (isReversed) parent else child
    def reverse: ModelAssociationType = copy(parent = child, child = parent, isReversed = !isReversed)
  }
}

sealed trait MemberDataType

object MemberDataType {
  case class Long() extends MemberDataType
  case class Integer() extends MemberDataType
  case class String(length: Option[Int]) extends MemberDataType
  case class Boolean() extends MemberDataType
  case class Decimal() extends MemberDataType
  case class DateTime() extends MemberDataType
  case class Binary() extends MemberDataType
  case class Enumeration() extends MemberDataType
}

object Association {
  sealed trait Cardinality
  case class OneToOne() extends Cardinality
  case class OneToMany() extends Cardinality
  case class ManyToMany() extends Cardinality
}

/*
 * Holds the model elements that tie external entities, their attributes and their associations to
 * a consumed OData service. Each type has a companion apply that reads the stored properties by
 * their @ModelProperty names, in constructor order. An entity source carries a key whose ordered
 * parts each name a remote property. A mapped value links one local attribute to one remote
 * property, and an association source names the navigation property on each end, with change flags
 * for each side.
 */
package com.dravivo.integration.model.rest

import java.util.UUID

import com.dravivo.model.domainmodels.{ModelAssociationSource, ModelAttributeType, ModelAttributeValue, ModelEntitySource}
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

/**
 * The source of an external entity: the consumed OData service document it comes from, its entity
 * type and set there, its key and what the service supports for it.
 */
case class ModelODataRemoteEntitySource(id: UUID,
                                        @ModelProperty(name = "SourceDocument") sourceDocument: String,
                                        @ModelProperty(name = "EntityTypeName") entityTypeName: String,
                                        @ModelProperty(name = "EntitySetName") entitySetName: String,
                                        @ModelProperty(name = "Key") key: ModelODataKey,
                                        @ModelProperty(name = "Countable") isCountable: Boolean,
                                        @ModelProperty(name = "Creatable") isCreatable: Boolean,
                                        @ModelProperty(name = "TopSupported") isTopSupported: Boolean,
                                        @ModelProperty(name = "SkipSupported") isSkipSupported: Boolean,
                                        container: LazyContainer) extends ModelEntitySource with ModelElement

/**
 * Has the same apply shape as the other model companions: identity and container first, then the
 * stored data.
 */
object ModelODataRemoteEntitySource {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelODataRemoteEntitySource =
    // The four capability flags follow the key, in constructor order: Countable, Creatable,
    // TopSupported, SkipSupported.
    new ModelODataRemoteEntitySource(id, data("SourceDocument"), data("EntityTypeName"), data("EntitySetName"), data("Key"),
      data("Countable"), data("Creatable"), data("TopSupported"), data("SkipSupported"), container)
}

/**
 * The parts make up the key in their stored order; a composite key simply has more than one part.
 */
case class ModelODataKey(id: UUID,
                         @ModelProperty(name = "Parts", elementType = classOf[ModelODataKeyPart]) parts: IndexedSeq[ModelODataKeyPart],
                         container: LazyContainer) extends ModelElement

object ModelODataKey {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelODataKey =
    // Read as a Seq and converted with toIndexedSeq to fit the field type; the order of the parts
    // is kept.
    new ModelODataKey(id, data[Seq[ModelODataKeyPart]]("Parts").toIndexedSeq, container)
}

/** A part of a remote key: its remote name, its local attribute type and its remote type. */
case class ModelODataKeyPart(id: UUID,
                             @ModelProperty(name = "Name") name: String,
                             @ModelProperty(name = "Type") `type`: ModelAttributeType,
                             @ModelProperty(name = "RemoteType") remoteType: String,
                             container: LazyContainer) extends ModelElement

object ModelODataKeyPart {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelODataKeyPart =
    // Type is the local attribute type and RemoteType the remote service's type name, both read
    // for each part.
    new ModelODataKeyPart(id, data("Name"), data("Type"), data("RemoteType"), container)
}

/** The value of an attribute of an external entity: a property of the remote entity. */
class ModelODataMappedValue(val id: UUID,
                           @ModelProperty(name = "RemoteName") remoteNameValue: String,
                           @ModelProperty(name = "RemoteType") remoteTypeValue: String,
                           @ModelProperty(name = "Updatable") val updatable: Boolean,
                           @ModelProperty(name = "Creatable") val creatable: Boolean,
                           @ModelProperty(name = "RepresentsStream") val representsStream: Boolean,
                           val container: LazyContainer) extends ModelAttributeValue with ModelElement {
  /**
   * A plain class rather than a case class, so the two remote values are private constructor
   * parameters reachable only through these accessor methods, while the flags are public vals.
   */
  def remoteName(): String = remoteNameValue
  def remoteType(): String = remoteTypeValue
}

object ModelODataMappedValue {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelODataMappedValue =
    // The arguments come in constructor order: remote name and type, then the Updatable, Creatable
    // and RepresentsStream flags.
    new ModelODataMappedValue(id, data("RemoteName"), data("RemoteType"), data("Updatable"), data("Creatable"),
      data("RepresentsStream"), container)
}

/** The source of an association between external entities: its navigation property on each side. */
case class ModelODataRemoteAssociationSource(id: UUID,
                                             @ModelProperty(name = "RemoteParentNavigationProperty") remoteParentNavigationProperty: String,
                                             @ModelProperty(name = "RemoteChildNavigationProperty") remoteChildNavigationProperty: String,
                                             @ModelProperty(name = "UpdatableFromParent") updatableFromParent: Boolean,
                                             @ModelProperty(name = "CreatableFromParent") creatableFromParent: Boolean,
                                             @ModelProperty(name = "UpdatableFromChild") updatableFromChild: Boolean,
                                             @ModelProperty(name = "CreatableFromChild") creatableFromChild: Boolean,
                                             container: LazyContainer) extends ModelAssociationSource with ModelElement

object ModelODataRemoteAssociationSource {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelODataRemoteAssociationSource =
    // Order is the parent navigation property, then the child one, then the update and create
    // flags for the parent side before those for the child side, matching the constructor.
    new ModelODataRemoteAssociationSource(id, data("RemoteParentNavigationProperty"), data("RemoteChildNavigationProperty"),
      data("UpdatableFromParent"), data("CreatableFromParent"), data("UpdatableFromChild"), data("CreatableFromChild"), container)
}

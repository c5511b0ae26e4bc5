/*
 * Holds the model elements of one published OData entity set: the resource with its paging and
 * query options, the published entity and its members, and how inserts, updates and deletes are
 * handled. Each companion apply reads the stored properties by their @ModelProperty names, in
 * constructor order. The change mode is a sealed set of three element kinds, each read by its own
 * companion.
 */
package com.dravivo.integration.model.rest

import java.util.UUID

import com.dravivo.integration.model.webservices.ModelDataMember
import com.dravivo.modelstorage._

/**
 * One entity set of a published OData service: its path below the service, paging, the query
 * options it supports, how it may be changed, and the entity with its published members.
 */
case class ModelPublishedRestResource(id: UUID,
                                      @ModelProperty(name = "Path") path: String,
                                      @ModelProperty(name = "UsePaging") usePaging: Boolean,
                                      @ModelProperty(name = "PageSize") pageSize: Long,
                                      @ModelProperty(name = "QueryOptions") queryOptions: ModelQueryOptions,
                                      @ModelProperty(name = "InsertMode") insertMode: ModelChangeMode,
                                      @ModelProperty(name = "UpdateMode") updateMode: ModelChangeMode,
                                      @ModelProperty(name = "DeleteMode") deleteMode: ModelChangeMode,
                                      @ModelProperty(name = "DataEntity") dataEntity: ModelDataEntity,
                                      container: LazyContainer) extends ModelElement

object ModelPublishedRestResource {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelPublishedRestResource =
    // Insert, update and delete modes are read separately, so one entity set can mix them, for
    // example inserting through a microflow while deletes are not supported.
    new ModelPublishedRestResource(id, data("Path"), data("UsePaging"), data("PageSize"), data("QueryOptions"),
      data("InsertMode"), data("UpdateMode"), data("DeleteMode"), data("DataEntity"), container)
}

/**
 * Whether the entity set accepts the top and skip query options.
 */
case class ModelQueryOptions(id: UUID,
                             @ModelProperty(name = "TopSupported") topSupported: Boolean,
                             @ModelProperty(name = "SkipSupported") skipSupported: Boolean,
                             container: LazyContainer) extends ModelElement

object ModelQueryOptions {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelQueryOptions =
    new ModelQueryOptions(id, data("TopSupported"), data("SkipSupported"), container)
}

/** The published entity: its qualified name, the name it is published under and its members. */
case class ModelDataEntity(id: UUID,
                           @ModelProperty(name = "Entity") entity: String,
                           @ModelProperty(name = "ExposedName") exposedName: String,
                           @ModelProperty(name = "ChildMembers") childMembers: IndexedSeq[ModelDataMember],
                           container: LazyContainer) extends ModelElement

object ModelDataEntity {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelDataEntity =
    // Members are read as a Seq and converted to an IndexedSeq. PublishedODataService.apply walks
    // them in this order and drops any member without a matching meta primitive or association.
    new ModelDataEntity(id, data("Entity"), data("ExposedName"), data[Seq[ModelDataMember]]("ChildMembers").toIndexedSeq, container)
}

/** How an entity set is changed: in the store, by a microflow, or not at all. */
sealed trait ModelChangeMode extends ModelElement

case class ModelChangeSource(id: UUID, container: LazyContainer) extends ModelChangeMode

object ModelChangeSource {
  /**
   * Carries no properties, so the stored data is ignored and the element kind alone is the
   * setting.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelChangeSource = new ModelChangeSource(id, container)
}

case class ModelCallMicroflowToChange(id: UUID, @ModelProperty(name = "Microflow") microflow: String,
                                      container: LazyContainer) extends ModelChangeMode

object ModelCallMicroflowToChange {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelCallMicroflowToChange =
    new ModelCallMicroflowToChange(id, data("Microflow"), container)

  /**
   * An explicit one-field extractor: `case ModelCallMicroflowToChange(mf)` binds just the
   * microflow name, not the id or the container.
   */
  def unapply(mode: ModelCallMicroflowToChange): Option[String] = Some(mode.microflow)
}

/**
 * DataEntity.insertable, updatable and deletable test for this type with isInstanceOf, so the
 * other two modes both count as changeable.
 */
case class ModelChangeNotSupported(id: UUID, container: LazyContainer) extends ModelChangeMode

object ModelChangeNotSupported {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelChangeNotSupported = new ModelChangeNotSupported(id, container)
}

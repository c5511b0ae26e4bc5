/*
 * Builds the column lists for a QueryBuilder retrieve that serves an OData request, and chooses
 * which published associations the caller may read. getRequiredColumns and expandColumns call each
 * other. Each expand step runs getRequiredColumns again on the associated resource, with the
 * selection cut down to that step's path. The virtual-attribute flag is carried upward in
 * ColumnResult, so the top caller learns whether any level needs full objects. Smaller helpers
 * look up published attributes and enumeration values, check a request identifier, and let a
 * Validated whose error is a Throwable be unwrapped by throwing.
 */
package com.dravivo.integration.data.odata

import akka.http.scaladsl.model.StatusCodes.{InternalServerError, NotFound}
import cats.data.Validated
import com.dravivo.basis.component.InternalCore
import com.dravivo.datastorage.QueryBuilder.{Column, _}
import com.dravivo.integration.data.internal.InternalIntegrationDataShared
import com.dravivo.integration.data.odata.PublishedRestResourceImplicits._
import com.dravivo.integration.data.odata.query.{Expand, _}
import com.dravivo.integration.model.odata._
import com.dravivo.integration.model.rest.ModelPublishedRestResource
import com.dravivo.integration.model.webservices._
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType
import com.dravivo.systemwideinterfaces.core.meta._
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier}
import com.dravivo.util.paths.AttributePath

import scala.jdk.CollectionConverters._

object ODataUtil {
  private def getDataAssociations(entity: IMetaObject,
                                  resource: ModelPublishedRestResource,
                                  context: IContext): IndexedSeq[(ModelDataAssociation, IMetaAssociation)] = {
    // Tries the parent side of the association first, then the child side. If the entity is on
    // neither side the result is None, and the for-comprehension drops that published association.
    def getMetaAssociation(da: ModelDataAssociation): Option[IMetaAssociation] =
      Option(entity.getMetaAssociationParent(da.getAssociation)).orElse(Option(
        entity.getMetaAssociationChild(da.getAssociation)))

    (for {
      da <- resource.associations
      ma <- getMetaAssociation(da)
    } yield (da, ma))
    .filter { case (_, metaAssociation) => canRead(metaAssociation, context) }
  }

  /**
    * Returns all readable published associations for a specific entity.
    */
  def getDataAssociations(entity: IMetaObject,
                          resource: ModelPublishedRestResource,
                          selection: List[String],
                          context: IContext)
  : IndexedSeq[(ModelDataAssociation, IMetaAssociation)] =
    getDataAssociations(entity, resource, context)
    .filter {
      case (_, p) =>
        // An association is kept when there is no selection, or when some entry starts with its
        // name plus a slash. With selection List("Orders/Total"), Orders is kept; List("Orders")
        // alone does not keep it, because the trailing slash is missing.
        selection.isEmpty || selection.exists(
          _.startsWith(s"${p.getName}/"))
    }

  private def canRead(metaAssociation: IMetaAssociation,
                      context: IContext): Boolean =
    // Both conditions must hold: the context needs metadata access, and the association must not
    // be on the hidden system list.
    metaAssociation.hasMetaDataAccess(context) && !isHiddenSystemAssociation(
      metaAssociation.getName)

  private def isHiddenSystemAssociation(associationName: String): Boolean =
    associationName match {
      case "System.Thumbnail_Image" => true
      case _ => false
    }

  /**
   * hasVirtualAttribute is true when a virtual attribute is needed at this level or at any
   * expanded level below it.
   */
  case class ColumnResult[T <: Column](columns: IndexedSeq[T],
                                       hasVirtualAttribute: Boolean)

  object ColumnResult {
    def empty[T <: Column]: ColumnResult[T] = ColumnResult[T](Vector.empty, false)
  }

  /**
    * Returns a list of Column objects for use in a QueryBuilder Retrieve
    * action.
    *
    * This method ensures that the required attributes of the entity are
    * included. Required means either that they are readable in the published
    * model, or that they are part of the conceptual key of the entity.
    */
  def getRequiredColumns(
    context: IContext,
    integration: InternalIntegrationDataShared,
    publishAssociations: Boolean,
    oDataEntity: DataEntity,
    selection: List[String],
    expand: Expand,
  ): ColumnResult[Column] = {
    // Key members are added even when they are not selected, so the entity can still be
    // identified. When keyMembers holds an error, the fold adds nothing.
    val requiredAttributes = oDataEntity.getReadableAttributes(selection, context) ++
      oDataEntity.keyMembers.fold(_ => Vector.empty, _.toVector)

    // When fetching the Contents attribute of a FileDocument or Image, the file will be loaded into memory.
    // Prevent this during query, by not retrieving this attribute at first, instead get the full object later on.
    val hasFileDocumentContentsAttribute = (oDataEntity.metaObject.isFileDocument
      && requiredAttributes.exists(a => a.internalName == "Contents"))
    // Only DataAttribute entries can mark the result as virtual; other DataPrimitive kinds are
    // ignored here.
    val hasVirtualAttribute = requiredAttributes.exists {
      case attribute: DataAttribute => attribute.metaPrimitive.isVirtual
      case _ => false
    }
    // When true, shouldBeInDatabaseSchema accepts every stored primitive, so the whole object is
    // fetched. Contents, virtual and binary members are still left out.
    val needFullEntity = hasFileDocumentContentsAttribute || hasVirtualAttribute

    val primitiveColumns = oDataEntity.metaObject
                           .getMetaPrimitives
                           .asScala
                           .view
                           .collect {
                             // The FileDocument check inside shouldBeInDatabaseSchema uses the
                             // entity's internal name, not its exposed name.
                             case metaPrimitive if shouldBeInDatabaseSchema(
                               integration,
                               context,
                               oDataEntity.internalName,
                               needFullEntity,
                               requiredAttributes,
                               metaPrimitive) => EntityColumn(metaPrimitive.getName)
                           }

    val requiredAssociationNames = (oDataEntity
                                    .getReadableAssociations(selection, context)
                                    .map { p => p.internalName }
                                    .distinct)

    // Columns for expanded associations are built only when associations are published. Otherwise
    // no association is expanded.
    val associationWithExpandColumns = {
      if (publishAssociations) {
        expandColumns(
          context,
          integration,
          publishAssociations,
          expand,
          selection,
        )
      } else {
        ColumnResult.empty[AssociationColumn]
      }
    }

    // Expand columns whose name is not among the readable associations are dropped here.
    val associationColumns = requiredAssociationNames.flatMap { associationName =>
      val values = associationWithExpandColumns.columns.collect {
        case c if c.name == associationName.toString =>
          c
      }
      // Just retrieve the ID if the user isn't expanding the association,
      // so we can still build a link to it.
      if (values.isEmpty)
        // The second argument names the single column fetched through the association.
        Seq(AssociationColumn(
          associationName.toString,
          "id",
        ))
      else values
    }

    // The "id" column always comes first, ahead of the primitive and association columns.
    val columns = (Vector(EntityColumn("id"))
      ++ primitiveColumns
      ++ associationColumns)
    val hasVirtualColumn = associationWithExpandColumns.hasVirtualAttribute
    val hasVirtualAny = hasVirtualAttribute || hasVirtualColumn

    ColumnResult(
      columns,
      hasVirtualAttribute = hasVirtualAny
    )
  }

  /**
   * Returns a list of AssociationColumn objects for the path that is being expanded.
   *
   * Performance optimization: multiple calls to this method could be combined into
   * one database query, if needed.
   */
  def expandColumns(
                     context: IContext,
                     integration: InternalIntegrationDataShared,
                     publishAssociations: Boolean,
                     expand: Expand,
                     selection: List[String],
                   ): ColumnResult[AssociationColumn] = {
    val columns: Vector[(AssociationColumn, Boolean)] = expand
      .steps
      .map {
        case (association, resource, rest) =>
          // Keeps the entries under the association's path and removes that prefix by its length.
          // With a path of "Orders", the entry "Orders/Total" becomes "/Total".
          val subSelection = selection.collect {
            case s if s.startsWith(association.path) => s.drop(association.path.length)
          }
          // Recursion: rest holds the deeper expand steps, so nested expands produce nested
          // AssociationColumns.
          val ColumnResult(otherColumns, hasVirtualAttribute) = getRequiredColumns(
            context,
            integration,
            publishAssociations,
            resource,
            subSelection,
            rest,
          )
          (AssociationColumn(
            association.internalName.toString,
            Option(association.associatedEntityName),
            otherColumns: _*),
            hasVirtualAttribute
          )
      }
      .toVector

    // The flag is true if any expanded step reported a virtual attribute.
    ColumnResult(
      columns.map { case (entityColumn, _) => entityColumn },
      columns.exists { case (_, hasVirtualAttribute) => hasVirtualAttribute }
    )
  }

  def getAttribute(resource: ModelPublishedRestResource,
                   metaPrimitive: IMetaPrimitive): ModelDataAttribute = {
    // Matches on the attribute-name part of each published attribute path. If nothing matches, the
    // next case throws an ODataException with status 500.
    resource.attributes
    .find(attr => AttributePath.attributeName(attr.getAttribute) == metaPrimitive.getName) match {
      case Some(attribute) => attribute
      case None => throwExposedNameNotFoundException(resource.dataEntity.exposedName, metaPrimitive.getName)
    }
  }

  private def throwExposedNameNotFoundException(resourceName: String, memberName: String): Nothing =
    throw ODataException(
      StatusErrorResponse(
        InternalServerError,
        s"Entity '$resourceName' does not have a property '$memberName'."
      )
    )

   private def shouldBeInDatabaseSchema(integration: InternalIntegrationDataShared,
                                        context: IContext,
                                        entityName: String,
                                        needFullEntity: Boolean,
                                        requiredAttributes: IndexedSeq[DataPrimitive],
                                        metaPrimitive: IMetaPrimitive): Boolean = {
    // The order of checks matters: FileDocument Contents, virtual and binary members are excluded
    // before needFullEntity can include everything.
    if (isFileDocumentContentsAttribute(entityName, metaPrimitive.getName, integration.core))
      false
    else if (metaPrimitive.isVirtual)
      false
    else if (metaPrimitive.getType == PrimitiveType.Binary)
      false
    else if (needFullEntity)
      true
    else
      // Without a full fetch, a member is included only if it is required and the context can read
      // it.
      requiredAttributes.exists(attr =>
        attr.internalName == metaPrimitive.getName &&
        attr.hasReadAccess(context))
  }

  private def isFileDocumentContentsAttribute(entityName: String, memberName: String, core: InternalCore): Boolean =
    // True for the Contents member of System.FileDocument or of an entity that isSubClassOf
    // reports as its subclass.
    core.isSubClassOf("System.FileDocument", entityName) && memberName == "Contents"

  def verifyValidIdentifier(core: InternalCore, id: String, logger: ILogNode): Validated[ODataException, IDravivoIdentifier] = {
    def resourceNotFoundResponse: StatusErrorResponse =
      StatusErrorResponse(NotFound, "The provided identifier is invalid.")

    // The string is parsed with toLong. A parse failure or a failure in createDravivoIdentifier is
    // caught and becomes a 404 ODataException that keeps the cause.
    Validated
    .catchNonFatal(core.createDravivoIdentifier(id.toLong))
    .leftMap { e =>
      logger.debug("Invalid identifier passed in request.", e)
      ODataException(resourceNotFoundResponse, e)
    }
    .ensure {
      // ensure takes this block by name, so the message is logged only when the check fails.
      logger.debug(s"Invalid identifier '$id' passed in OData request, it has no entity information.")
      ODataException(resourceNotFoundResponse)
    } { identifier =>
      // An identifier whose entity id is zero or negative is rejected with the same 404 response.
      identifier.getEntityId > 0
    }
  }

  implicit class ValidatedExtension[E, A](validated: Validated[E, A]) {
    /**
     * Returns the value of a Valid. On an Invalid it throws the error, which the evidence lets be
     * treated as a Throwable.
     */
    def get(implicit ev: E <:< Throwable): A = {
      validated.fold(
        err => throw ev(err),
        identity
      )
    }
  }

  def find(value: EnumNameLiteral, service: PublishedODataService): Option[PublishedODataEnumerationValue] =
    // First finds the enumeration by its qualified exposed name, then the value by its exposed
    // name. The result is None if either one is missing.
    service.enumerations
    .find(p => p.qualifiedExposedName == value.enumType)
    .flatMap(_.values.find(_.model.exposedName == value.enumName))
}

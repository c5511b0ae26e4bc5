/*
 * Serves published REST resources in OData form: it works out which entity attributes and
 * associations a request may read and select, turns them into query columns, maps members to their
 * exposed names and checks incoming ids. The main path is getRequiredColumns. It filters readable
 * primitives by the selection and decides which of them go into the query. It then adds
 * association columns, taking them from expandColumns for expanded paths, and expandColumns calls
 * getRequiredColumns again for each nested resource. Failed name lookups throw ODataException with
 * status 500, and malformed ids end in a not-found response.
 */
package com.dravivo.integration.rest

import com.dravivo.core.internal.ICore
import com.dravivo.datastorage.QueryBuilder.{AssociationColumn, Column, EntityColumn, stringToColumn}
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.rest.ModelPublishedRestResource
import com.dravivo.integration.model.webservices.{ModelDataAssociation, ModelDataAttribute, ModelDataMember, ModelSystemIdDataAttribute}
import com.dravivo.integration.rest.odata.PublishedRestResourceImplicits._
import com.dravivo.integration.rest.query.{Expand, ODataQuery}
import com.dravivo.integration.service.ResourceNotFoundResponse
import com.dravivo.integration.IntegrationConstants
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.{AssociationOwner, AssociationType}
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType
import com.dravivo.systemwideinterfaces.core.meta.{IMetaAssociation, IMetaObject, IMetaPrimitive}
import com.dravivo.util.paths.Paths

import scala.jdk.CollectionConverters._

object ODataUtil {
  /**
   * Keeps, in their original order, only the data entity's child members that are system id
   * attributes; the list is empty when the resource publishes no id member.
   */
  private def getSystemIdDataAttributes(resource: ModelPublishedRestResource): List[ModelSystemIdDataAttribute] = resource.getDataEntity.getChildMembers.asScala.toList.collect {
    case x: ModelSystemIdDataAttribute => x
  }

  private def getMetaPrimitives(entity: IMetaObject, resource: ModelPublishedRestResource, context: IContext) = {
    // Each published attribute is resolved to the entity's primitive by the attribute name taken
    // from its path; canRead then drops those the context may not see and the hidden system names.
    val metaPrimitives = resource.attributes.map(da => entity.getMetaPrimitive(Paths.getAttributeName(da.getAttribute)))

    metaPrimitives.filter(canRead(_, context))
  }

  private def getDataAssociations(entity: IMetaObject, resource: ModelPublishedRestResource, context: IContext): List[(ModelDataAssociation, IMetaAssociation)] = {
    def getMetaAssociation(da: ModelDataAssociation): Option[IMetaAssociation] = {
      // The association is looked up as parent first and then as child, and a null from either
      // lookup becomes None.
      Option(entity.getMetaAssociationParent(da.getAssociation)).orElse(Option(entity.getMetaAssociationChild(da.getAssociation)))
    }

    // Published associations with no matching meta association are dropped silently rather than
    // raising an error, and the rest must pass canRead.
    resource.associations.flatMap { da =>
      getMetaAssociation(da).map { ma =>
        (da, ma)
      }
    }.filter { case (_, ma) => canRead(ma, context) }
  }

  def getFilteredMetaPrimitives(entity: IMetaObject, resource: ModelPublishedRestResource, selection: List[String], context: IContext): List[IMetaPrimitive] = {
    // An empty selection keeps every readable primitive; otherwise names must match exactly, so
    // selection List("Name") keeps only the primitive named Name.
    getMetaPrimitives(entity, resource, context).filter(p => selection.isEmpty || selection.contains(p.getName));
  }

  def hasFilteredIdMetaPrimitive(dataQuery: ODataQuery): Boolean = {
    val systemIdDataAttributes = getSystemIdDataAttributes(dataQuery.resource)

    // True only when the resource publishes a system id member and the selection is either empty
    // or names the id attribute constant.
    systemIdDataAttributes.nonEmpty && (dataQuery.selection.isEmpty || dataQuery.selection.contains(IntegrationConstants.IdAttributeName))
  }

  def getDataAssociations(entity: IMetaObject, resource: ModelPublishedRestResource, selection: List[String], context: IContext): List[(ModelDataAssociation, IMetaAssociation)] = {
    // Associations are selected by path prefix: "Order_Customer/Customer/Name" keeps
    // Order_Customer because it starts with "Order_Customer/", while a bare "Order_Customer"
    // without the slash matches nothing.
    getDataAssociations(entity, resource, context)
      .filter { case (_, p) => selection.isEmpty || selection.exists(_.startsWith(p.getName + "/")) }
  }

  def isSingleResult(m: ModelDataAssociation, childEntityName: String, integration: InternalIntegration): Boolean = {
    val associationName = m.getAssociation

    // These two system associations are always treated as pointing to one object, without
    // consulting metadata.
    if (associationName == "System.owner" || associationName == "System.changedBy") {
      true
    } else {
      val entity = integration.core.getMetaObject(childEntityName)
      val metaAssociation = integration.core.getMetaAssociation(associationName)

      def isParentOf(metaAssociation: IMetaAssociation): Boolean = {
        Option(entity.getMetaAssociationParent(metaAssociation.getName)).isDefined
      }

      (metaAssociation.getType, metaAssociation.getOwner) match {
        case (AssociationType.REFERENCE, AssociationOwner.BOTH) => true
        case (AssociationType.REFERENCE, AssociationOwner.DEFAULT) if !isParentOf(metaAssociation) => true
        case _ => false
      }
    }
  }

  private def hasName(dataAttribute: ModelDataAttribute, name: String): Boolean = {
    Paths.getAttributeName(dataAttribute.getAttribute) == name
  }

  private def canRead(metaPrimitive: IMetaPrimitive, context: IContext): Boolean = metaPrimitive.hasMetaDataAccess(context) && !isHiddenSystemAttribute(metaPrimitive.getName)

  private def isHiddenSystemAttribute(primitiveName: String): Boolean = primitiveName == "__FileName__" || primitiveName == "__UUID__"

  private def canRead(metaAssociation: IMetaAssociation, context: IContext): Boolean = metaAssociation.hasMetaDataAccess(context) && !isHiddenSystemAssociation(metaAssociation.getName)

  private def isHiddenSystemAssociation(associationName: String): Boolean = associationName == "System.Thumbnail_Image"

  /*
   * Collects the columns that need to be retrieved for a set of (possibly expanded) attributes.
   *
   * Notes:
   * - Id is always included; changedDate is included when the resource exposes it.
   *
   */
  def getRequiredColumns(context: IContext, integration: InternalIntegration, publishAssociations: Boolean, resource: ModelPublishedRestResource, selection: List[String], expand: Expand): List[Column] = {
    val entity = integration.core.getMetaObject(resource.getDataEntity.getEntity())

    val requiredMetaPrimitives = getFilteredMetaPrimitives(entity, resource, selection, context)
    // Selecting a file document's Contents, or any virtual attribute, forces loading the full
    // entity, because shouldBeInDatabaseSchema then keeps every stored primitive.
    val hasFileDocumentContentsAttribute = entity.isFileDocument && requiredMetaPrimitives.exists(_.getName == "Contents")
    val needFullEntity = hasFileDocumentContentsAttribute || requiredMetaPrimitives.exists(_.isVirtual)

    val primitiveColumns =
      // This iterates over all primitives of the entity, not just the published ones, and
      // shouldBeInDatabaseSchema decides which become columns.
      entity.getMetaPrimitives.asScala.view
        .collect {
          case p if shouldBeInDatabaseSchema(integration, context, entity.getName, needFullEntity, requiredMetaPrimitives, p) => EntityColumn(p.getName)
        }

    val requiredAssociationNames = getDataAssociations(entity, resource, selection, context).map {
      case (_, metaAssociation: IMetaAssociation) => metaAssociation.getName
    }.distinct

    // Expanded associations contribute nested columns only when associations are published;
    // otherwise every association falls back to its id column.
    val associationWithExpandColumns = if (publishAssociations) expandColumns(context, integration, publishAssociations, expand, selection) else Nil

    val associationColumns =
      // If an expand column has the association's name, every such column is used; if none does,
      // only the associated object's id is fetched.
      requiredAssociationNames.flatMap(associationName => {
        val list = (associationWithExpandColumns collect {
          case c if c.name == associationName => c
        })

        if (list.isEmpty) {
          Seq(AssociationColumn(associationName, Seq(stringToColumn("id"))))
        } else {
          list
        }
      })

    // The right-associative prepend yields a List with the primitive columns ahead of the
    // association columns.
    val others = primitiveColumns ++: associationColumns

    // The id column always comes first, and changedDate follows it whenever the resource publishes
    // an attribute with that name, regardless of the selection.
    if (resource.attributes.exists(hasName(_, "changedDate"))) {
      EntityColumn("id") :: EntityColumn("changedDate") :: others
    } else {
      EntityColumn("id") :: others
    }
  }

  def expandColumns(context: IContext, integration: InternalIntegration, publishAssociations: Boolean, expand: Expand, selection: List[String]): List[AssociationColumn] = {
    // Each expand step yields one AssociationColumn whose nested columns come from a recursive
    // getRequiredColumns call on the step's resource and its remaining expand.
    expand.steps.map {
      case (association, resource, rest) =>
        val path = association.getAssociation + "/" + association.getEntity + "/"
        // Entries under "Assoc/Entity/" lose that prefix, so "Order_Customer/Customer/Name"
        // becomes "Name"; if no entry matches, the sub-selection is empty and the nested resource
        // returns all its readable attributes.
        val subSelection = selection.collect {
          case s if s.startsWith(path) =>
            s.drop(path.length)
        }

        val otherColumns = getRequiredColumns(context, integration, publishAssociations, resource, subSelection, rest)

        AssociationColumn(association.getAssociation, Option(association.getEntity), otherColumns)
    }
  }

  def hasReadAccess(integration: InternalIntegration, context: IContext, resource: ModelPublishedRestResource, member: ModelDataMember): Boolean = {
    val entity = integration.core.getMetaObject(resource.getDataEntity.getEntity)

    member match {
      // The system id member is always readable; attributes and associations defer to the metadata
      // access check for the context.
      case _: ModelSystemIdDataAttribute => true
      case da: ModelDataAttribute =>
        val attributeName = Paths.getAttributeName(da.getAttribute)
        entity.getMetaPrimitive(attributeName).hasMetaDataAccess(context)
      case da: ModelDataAssociation =>
        Option(entity.getMetaAssociationParent(da.getAssociation)).orElse(Option(entity.getMetaAssociationChild(da.getAssociation))).map { ma =>
          ma.hasMetaDataAccess(context)
        }.getOrElse {
          // An association that is neither parent nor child of the entity cannot be checked, so it
          // fails with a runtime error rather than returning false.
          throw new DravivoRuntimeException(s"Read access could not be determined for the association '${da.getAssociation}'.")
        }
    }
  }

  def getExposedName(resource: ModelPublishedRestResource, metaPrimitive: IMetaPrimitive): String = {
    // Matches by attribute name from the path; a primitive the resource does not publish is a
    // server-side error (500).
    resource.attributes.find(attr => Paths.getAttributeName(attr.getAttribute) == metaPrimitive.getName) match {
      case Some(attribute) =>
        attribute.getExposedName

      case None =>
        throw ODataException(500, "Could not find exposed name for attribute in resource '" + resource.getDataEntity.getExposedName + "'.")
    }
  }

  def getExposedIdAttributeName(resource: ModelPublishedRestResource): String = {
    // When several system id members exist, the first one's exposed name is used.
    getSystemIdDataAttributes(resource).headOption match {
      case Some(idAttribute) =>
        idAttribute.getExposedName

      case None =>
        throw ODataException(500, "Could not map id attribute to exposed name.")
    }
  }

  def getDataAssociation(resource: ModelPublishedRestResource, metaAssociation: IMetaAssociation): ModelDataAssociation = {
    // The meta association is matched to a published association by name; if none matches, the
    // lookup fails with a 500 error.
    resource.associations.find(_.getAssociation == metaAssociation.getName) match {
      case Some(association) =>
        association

      case None =>
        throw ODataException(500, "Could not find exposed name for association in resource '" + resource.getDataEntity.getExposedName + "'.")
    }
  }

  /**
   * A primitive becomes a column unless it is file-document Contents, virtual or binary; then it
   * goes in when the full entity is needed, or when it is readable and required.
   */
  private def shouldBeInDatabaseSchema(integration: InternalIntegration, context: IContext, entityName: String, needFullEntity: Boolean, requiredMetaPrimitives: List[IMetaPrimitive], mp: IMetaPrimitive): Boolean = (
    !isFileDocumentContentsAttribute(entityName, mp.getName, integration.core) &&
      !mp.isVirtual &&  // Filter out calculated attributes
      mp.getType != PrimitiveType.Binary &&  // Filter out binary attributes.
      (needFullEntity || (mp.hasMetaDataAccess(context) && requiredMetaPrimitives.contains(mp)))
  )

  private def isFileDocumentContentsAttribute(entityName: String, memberName: String, core: ICore): Boolean =  {
    // Contents is treated as the document payload only on subclasses of System.FileDocument, so an
    // attribute of that name elsewhere stays an ordinary column.
    core.isSubClassOf("System.FileDocument", entityName) && memberName == "Contents"
  }

  def verifyValidIdentifier(integration: InternalIntegration, id: String, logger: ILogNode): Unit = {
    val message = s"id '$id' is not a valid Dravivo Identifier."
    // Any failure, whether a non-numeric string such as "abc" or an error in building the
    // identifier, is logged at debug level and reported as resource not found, with the cause
    // kept.
    val entityId = try {
      val longId = id.toLong
      val mxId = integration.core.createDravivoIdentifier(longId)
      mxId.getEntityId()
    } catch {
      case exc: Exception =>
        logger.debug("Invalid identifier passed in REST request.", exc)
        throw ODataException(new ResourceNotFoundResponse(message), exc)
    }
    // An id that parses but yields an entity id below 1 carries no entity information and is also
    // reported as not found; the method only returns normally when both checks pass.
    if (entityId < 1) {
      logger.debug(s"Invalid identifier '$id' passed in REST request, it has no entity information.")
      throw ODataException(new ResourceNotFoundResponse(message))
    }
  }

}

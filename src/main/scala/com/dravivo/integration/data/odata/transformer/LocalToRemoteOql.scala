/*
 * Rewrites a query definition so that it names things the way the remote OData model does, using
 * entity metadata looked up by local name. Each select is first rewritten bottom-up: plain
 * attributes and associations are wrapped in remote-model types when a matching remote attribute
 * or navigation property exists, and are left unchanged otherwise. The order-by clause is then
 * rewritten, replacing each sort on an id attribute with one sort per remote key part.
 */
package com.dravivo.integration.data.odata.transformer

import scala.language.postfixOps
import com.dravivo.datastorage.query.QueryDef
import com.dravivo.datastorage.query.plans.{Select, SortOrder}
import com.dravivo.datastorage.query.resolved._
import com.dravivo.integration.data.odata.ODataEntity

case class LocalToRemoteOql(entities: Map[String, ODataEntity])
  extends (QueryDef => QueryDef) {
  import ResolvedAttributeMatchers._

  override def apply(queryDef: QueryDef): QueryDef =
    transform(queryDef)

  private def transform(queryDef: QueryDef): QueryDef =
    // The member rewrite runs before the order-by expansion, so sort orders copied from the clause
    // already carry remote types.
    queryDef transform { query => transformOrderBy(transform(query)) }

  private def transform(query: Select): Select =
    query transform {
      case attribute @ ResolvedAttribute(_: RemoteModelMemberType, _) =>
        // hands off
        attribute

      case ResolvedAttribute(attributeType, resolvedPath)
        if !attributeType.isIdAttribute =>
        // The metadata key joins origin and attribute names, e.g. origin "Order" and attribute
        // "total" give "Order.total".
        val attributeName = s"${resolvedPath.origin.name}.${attributeType.name}"
        val result = for {
          entity    <- entities.get(resolvedPath.origin.name)
          attribute <- entity.attributes.find(_.attribute == attributeName)
        } yield RemoteModelAttributeType(attributeType, attribute.name)

        // If the entity or the attribute is not found, the original type is kept.
        ResolvedAttribute(result getOrElse attributeType, resolvedPath)

      case association @ ResolvedAssociation(associationType, _) =>
        val result =
          for {
            entityParent           <- entities.get(associationType.parent.name)
            // Both parent and child entities must list a navigation property for this association;
            // if either lookup fails, the association is returned unchanged.
            remoteNameFromParent   <- entityParent.navigationProperties.find(_.association == associationType.name)
            entityChild            <- entities.get(associationType.child.name)
            remoteNameFromChild    <- entityChild.navigationProperties.find(_.association == associationType.name)
          } yield
            association.copy(
              associationType =
                RemoteModelAssociationType(
                  associationType,
                  remoteNameFromParent.name,
                  remoteNameFromChild.name))

        result getOrElse association
    }

  private def transformOrderBy(select: Select) : Select =
    select.copy(orderByClause = select.orderByClause map { orderBy =>
      // We ensure that OrderBy contains ALL the keys
      val expandedIdsSortOrders = orderBy.sortOrders.foldLeft[Vector[SortOrder]](Vector.empty) {
        // For example, a descending sort on the id of an entity with key parts a and b becomes
        // sorts on a and b, both descending, skipping any part already sorted earlier.
        case (sortOrders, SortOrder(resolvedAttribute @ IdAttribute(), ordering)) =>
          // Map apply throws NoSuchElementException if the parent entity has no metadata.
          val entity = entities(resolvedAttribute.member.parent.name)
          sortOrders ++ entity.key.parts.toList
              .collect { case part if !isAlreadyOrderedBy(NamedAttribute(part.name), sortOrders) =>
                SortOrder(
                  ResolvedAttribute(
                    RemoteModelAttributeType(resolvedAttribute.member, part.name),
                    resolvedAttribute.resolvedPath),
                  ordering)
              }
        case (sortOrders, other) =>
          sortOrders :+ other
      }
      orderBy.copy(sortOrders = expandedIdsSortOrders.toList)
    })

  private def isAlreadyOrderedBy(remoteName: NamedAttribute, sortOrders: Seq[SortOrder]): Boolean =
    // Only sort orders collected so far are checked, matched through the named-attribute
    // extractor.
    sortOrders collectFirst
      { case SortOrder(remoteName(), _) => () } isDefined
}

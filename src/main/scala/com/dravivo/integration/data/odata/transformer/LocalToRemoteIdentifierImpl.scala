/*
 * Rewrites query definitions so that conditions on local numeric ids become conditions on the
 * remote entity's key parts, found through the key mapping. apply runs transform over each query;
 * id comparisons and In lists become And/Or trees of per-part comparisons whose literals come from
 * remoteValue. remoteValues fetches the primary keys, checks each one against the entity's
 * declared key and pairs parts with values by position.
 */
package com.dravivo.integration.data.odata.transformer

import com.dravivo.basis.connectionbus.handler.RemoteKeyMapping.RemoteKey
import com.dravivo.basis.connectionbus.handler.{DecimalKeyPart, KeyPart, RemoteKeyMapping}
import com.dravivo.datastorage.model.Model.ModelEntityType
import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.query.QueryDef
import com.dravivo.datastorage.query.expressions.{And, BinaryComparison, EqualTo, In, Literal, Or, Predicate}
import com.dravivo.datastorage.query.plans.{Query, Select, Where}
import com.dravivo.datastorage.query.resolved.ResolvedAttribute
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

import java.util.UUID
import com.dravivo.basis.objectmanagement.DravivoIdentifier
import com.dravivo.integration.data.odata.{ODataEntity, ODataKeyPart}
import com.dravivo.integration.data.odata.transformer.ResolvedAttributeMatchers.IdAttribute

case class LocalToRemoteIdentifierImpl(
  remoteKeyMapping: RemoteKeyMapping,
  entities:         Map[String, ODataEntity]
) extends LocalToRemoteIdentifier {

  override def apply(queryDef: QueryDef): QueryDef = {
    queryDef.transform(transform)
  }

  // Replaces comparisons on local ids by comparisons on the remote key parts and drops id-to-id join equalities.
  private def transform(query: Query) = {
    query.transform() {
      // When the whole where clause is an id-to-id equality, the select keeps no where clause at
      // all.
      case select@Select(_, _, _, Some(Where(condition)), _, _, _, _, _) if isJoinEquality(condition) =>
        select.copy(whereClause = None)
      case And(operands) =>
        new And(operands.filterNot(isJoinEquality))
      case comparison@BinaryComparison(attribute@IdAttribute(), Literal(localId: Long)) =>
        // The placeholders expand to (remote, literal) =>
        // comparison.withLeft(remote).withRight(literal), so the id side stays on the left.
        localToRemoteId(localId, attribute, comparison.withLeft(_).withRight(_))
      case comparison@BinaryComparison(Literal(localId: Long), attribute@IdAttribute()) =>
        // Swaps the arguments so the literal stays on the left, e.g. 5 < id becomes 5 <
        // remotePart.
        localToRemoteId(localId, attribute, (remote, literal) => comparison.withLeft(literal).withRight(remote))
      case In(attribute@IdAttribute(), list) =>
        // Only Long literals in the list are kept.
        localToRemoteIds(list.collect { case Literal(value: Long) => value }, attribute)
    }
  }

  private def isJoinEquality: Predicate => Boolean = {
    case EqualTo(IdAttribute(), IdAttribute()) => true
    case _ => false
  }

  private def localToRemoteId(
    localId:    Long,
    attribute:  ResolvedAttribute,
    comparison: (Expression, Expression) => BinaryComparison
  ): Predicate = {
    // A key with two parts yields two comparisons of the same operator joined by And.
    And.attemptApply(
      remoteValue(attribute.resolvedTable.entityType, localId).toList.map {
        case (oDataKeyPart, keyPart) =>
          // Keeps the original member but names the remote key part and its data type.
          val memberType = RemoteModelMemberType(attribute.member, oDataKeyPart.name, oDataKeyPart.memberDataType)
          comparison(ResolvedAttribute(memberType, attribute.resolvedTable), Literal(keyPart.value))
      }
    )
  }

  private def localToRemoteIds(localIds: List[Long], attribute: ResolvedAttribute): Predicate = {
    // E.g. id IN (1, 2) with a two-part key gives Or(And(p1 = a, p2 = b), And(p1 = c, p2 = d)).
    Or.attemptApply(localIds.map(localToRemoteId(_, attribute, EqualTo)))
  }

  private def remoteValue(entityType: ModelEntityType, localId: Long): Seq[(ODataKeyPart, KeyPart)] = {
    remoteValue(new DravivoIdentifier(localId, entityType.name), entityType.name, entityType.id)
  }

  override def remoteValues(identifiers: Seq[IDravivoIdentifier], entityType: String, entityId: UUID): Seq[Seq[(ODataKeyPart, KeyPart)]] = {
    // Map.apply throws NoSuchElementException for an entity type not in entities.
    val oDataEntity = entities(entityType)
    val keyParts = oDataEntity.key.parts
    val values = remoteKeyMapping.getPKFromDravivoIds(entityId, identifiers: _*)

    // Any returned key whose part count differs from the declared key aborts the rewrite.
    if (values.exists(_.length != keyParts.length)) {
      throw new IllegalArgumentException(
        s"RemoteKeyMapping for entity '${oDataEntity.entity}' returned ${values.length} values; " +
          s"expected ${keyParts.length} values (${keyParts.mkString(", ")})."
      )
    }

    values.map(value => keyParts.zip(trim(value)))
  }

  // Strips trailing zeros from decimal key parts.
  private def trim(key: RemoteKey): RemoteKey = {
    key.map {
      // stripTrailingZeros turns 1.50 into 1.5 and 100 into 1E+2.
      case DecimalKeyPart(value) => DecimalKeyPart(value.underlying.stripTrailingZeros)
      case keyPart               => keyPart
    }
  }
}

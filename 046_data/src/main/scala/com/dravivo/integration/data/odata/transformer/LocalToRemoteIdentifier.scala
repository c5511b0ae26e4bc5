package com.dravivo.integration.data.odata.transformer

import com.dravivo.basis.connectionbus.handler.KeyPart
import com.dravivo.basis.connectionbus.handler.RemoteKeyMapping
import com.dravivo.basis.objectmanagement.DravivoIdentifier
import com.dravivo.datastorage.model.Model.ModelEntityType
import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.query.QueryDef
import com.dravivo.datastorage.query.expressions._
import com.dravivo.datastorage.query.plans.Select
import com.dravivo.datastorage.query.resolved.ResolvedAttribute
import com.dravivo.integration.data.odata.ODataEntity
import com.dravivo.integration.data.odata.transformer.ResolvedAttributeMatchers.IdAttribute
import com.dravivo.integration.data.odata._
import com.dravivo.systemwideinterfaces.core.IContext

/**
  * Maps local identifiers to remote identifiers.
  *
  * @param remoteKeyMapping to translate the identifiers
  * @param entities which are queried
  */
case class LocalToRemoteIdentifier(remoteKeyMapping: RemoteKeyMapping, entities: Map[String, ODataEntity],
                                   context: IContext) extends (QueryDef => QueryDef) {

  override def apply(queryDef: QueryDef): QueryDef = queryDef transform transform

  private def transform(query: Select): Select = query transform {
    case c@BinaryComparison(attr@IdAttribute(), Literal(v: Long)) =>
      localToRemoteId(v, attr, c.withLeft(_).withRight(_))

    case c@BinaryComparison(Literal(v: Long), attr@IdAttribute()) =>
      localToRemoteId(v, attr, c.withLeft(_).withRight(_))

    case In(attr@IdAttribute(), ids) =>
      // Non-Long literals in the list are dropped by the collect.
      localToRemoteIds(ids.collect { case Literal(v: Long) => v }, attr)
  }

  private def localToRemoteId
  (localId: Long, attribute: ResolvedAttribute,
   comparison: (Expression, Expression) => BinaryComparison): Predicate = {
    // A composite key turns one local id into one comparison per key part, joined with And.
    And.attemptApply(remoteValue(attribute.resolvedPath.origin.entityType, localId) map {
      case (oDataKeyPart, keyPart) =>
        val memberType = new RemoteModelMemberType(attribute.member, oDataKeyPart.name, oDataKeyPart.memberDataType)
        comparison(ResolvedAttribute(memberType, attribute.resolvedPath), Literal(keyPart.value))
    })
  }

  private def localToRemoteIds(localIds: List[Long], resolvedPath: ResolvedAttribute): Predicate = {
    Or.attemptApply(localIds map (localToRemoteId(_, resolvedPath, EqualTo)))
  }

  private def remoteValue(entityType: ModelEntityType, localId: Long): List[(ODataKeyPart, KeyPart)] = {
    val dravivoIdentifier = new DravivoIdentifier(None.orNull, localId)
    // Map apply throws NoSuchElementException if the entity name is not among the queried
    // entities.
    val keyParts = entities(entityType.name).key.parts.toList
    // Only one identifier is passed, so head takes its key values.
    val values = remoteKeyMapping.getPKFromDravivoIds(entityType.id, Seq(dravivoIdentifier)).head

    // Without this check, zip would silently drop the extra key parts or values, so a length
    // mismatch fails here instead.
    if (keyParts.length != values.length) {
      val expected: String = s"expected ${keyParts.length} values (${keyParts.mkString(", ")})"
      throw new IllegalArgumentException(
        s"RemoteKeyMapping for entity '${entityType.name}' returned ${values.length} values; $expected.")
    }

    // Pairs the i-th key part with the i-th value, so the mapping's values must come in key-part
    // order.
    keyParts zip values
  }

}

/*
 * Models a change request as string keys mapped to optional values, each from a sealed set of
 * boolean, text, number, reference or association-delta cases.
 */
package com.dravivo.integration.data.odata.change

import com.dravivo.integration.model.odata.ResourceKey

case class ValidatedChangeRequest(changes: Map[String, Option[ValidatedChangeRequest.Element]])

object ValidatedChangeRequest {
  sealed trait Element

  object Element {
    case class Bool(value: Boolean) extends Element

    /**
     * Inside Element the name String means this case class, so the field spells out
     * java.lang.String.
     */
    case class String(value: java.lang.String) extends Element

    case class Number(value: BigDecimal) extends Element

    case class SingleValuedReference(resourceKey: ResourceKey) extends Element

    case class MultivaluedAssociationDelta(changes: Vector[AssociationsDelta]) extends Element
  }

}

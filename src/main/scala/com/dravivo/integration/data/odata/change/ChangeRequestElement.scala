/*
 * Models the value side of an OData change request as a closed set of cases: null, boolean, text,
 * decimal number, a single association by resource key, a full list of associated keys, or a list
 * of association deltas.
 */
package com.dravivo.integration.data.odata.change

import com.dravivo.integration.model.odata.ResourceKey

sealed trait ChangeRequestElement
object ChangeRequestElement {
  case object Null                                                                     extends ChangeRequestElement
  case class Bool(value: Boolean)                                                      extends ChangeRequestElement
  /**
   * Inside this object the name String refers to this case class, so the wrapped field must name
   * java.lang.String in full.
   */
  case class String(value: java.lang.String)                                           extends ChangeRequestElement
  case class Number(value: BigDecimal)                                                 extends ChangeRequestElement
  case class SingleValueAssociationReference(value: ResourceKey)                       extends ChangeRequestElement
  case class MultivaluedAssociation(values: Vector[ResourceKey])                       extends ChangeRequestElement
  case class MultivaluedAssociationDelta(changes: Vector[AssociationsDelta])           extends ChangeRequestElement
}

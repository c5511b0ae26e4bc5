/*
 * Closed set of six OData primitive types, with a cats Show instance that renders each one as its
 * qualified Edm name.
 */
package com.dravivo.integration.data.odata

import cats.Show

sealed trait EdmType

object EdmType {
  case object Binary          extends EdmType
  case object Boolean         extends EdmType
  case object DateTimeOffset  extends EdmType
  case object Decimal         extends EdmType
  case object Int64           extends EdmType
  case object String          extends EdmType

  /**
   * Each case object maps to its Edm name, for example Int64 shows as Edm.Int64; any new case
   * object needs its own branch here.
   */
  implicit val show: Show[EdmType] = Show.show {
    case Binary         => "Edm.Binary"
    case Boolean        => "Edm.Boolean"
    case DateTimeOffset => "Edm.DateTimeOffset"
    case Decimal        => "Edm.Decimal"
    case Int64          => "Edm.Int64"
    case String         => "Edm.String"
  }

}

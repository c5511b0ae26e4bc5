/*
 * Turns an optional OData version header value into one of two known versions, falling back to
 * 4.0.
 */
package com.dravivo.integration.data.odata

sealed abstract class OData4Version(val representation: String)

object OData4Version {

  case object Four extends OData4Version("4.0")

  case object FourZeroOne extends OData4Version("4.01")

  private val map: Map[String, OData4Version] = Set[OData4Version](
    Four,
    FourZeroOne,
  ).map(version => version.representation -> version).toMap

  /**
   * Only exact strings match: Some("4.01") gives FourZeroOne, while None, "4.0.1" or any unknown
   * value gives Four.
   */
  def apply(headerValue: Option[String]): OData4Version = {
    headerValue
      .flatMap(key => map.get(key))
      .getOrElse(Four)
  }

}

/*
 * Builds control field names by version: FourZeroOne gives "@count", others "@odata.count".
 */
package com.dravivo.integration.data.odata

trait OData4Versioned {
  val oDataVersion: OData4Version

  def controlInformationFieldName(name: String): String = oDataVersion match {
    case OData4Version.FourZeroOne => s"@$name"
    case _ => s"@odata.$name"
  }
}

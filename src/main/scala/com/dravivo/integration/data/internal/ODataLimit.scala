/*
 * Reads the license's OData product entry: Unlimited gives no limit, Limited with an integer gives
 * that limit, otherwise developer editions get none and others 1000.
 */
package com.dravivo.integration.data.internal

import com.dravivo.basis.util.license.LicenseUtil

trait ODataLimit {
  def apply(): Option[Long]
}

class ODataLimitImpl(licenseUtil: () => LicenseUtil) extends ODataLimit {
  override def apply(): Option[Long] = {
    val license = licenseUtil.apply()
    val oDataLicenseDetails = license.productDetails("DataHub-OData")
    (oDataLicenseDetails.get("type"), oDataLicenseDetails.get("limit")) match {
      case (Some("Unlimited"), _) =>
        None
      case (Some("Limited"), Some(limit: java.lang.Integer)) =>
        Some(limit.longValue())
      case _ =>
        if (license.isDeveloperEdition) None else Some(1000L)
    }
  }
}

// Host stand-in: the licence. It refuses: no product details and no developer edition. Only a
// test's own call to `set` gives other details (see README, "Host stand-in").
package com.dravivo.basis.util.license

class LicenseUtil {
  @volatile private var details: Map[String, Map[String, Any]] = Map.empty
  @volatile private var developerEdition = false

  def productDetails(product: String): Map[String, Any] = details.getOrElse(product, Map.empty)
  def isDeveloperEdition: Boolean = developerEdition

  def set(product: String, productDetails: Map[String, Any], developer: Boolean = false): Unit = {
    details = details + (product -> productDetails)
    developerEdition = developer
  }
}

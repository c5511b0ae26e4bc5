// Host stand-in: a step that the licence does not allow (see README, "Host stand-in").
package com.dravivo.basis.util.license

class LicenseRuntimeException(message: String) extends RuntimeException(message)

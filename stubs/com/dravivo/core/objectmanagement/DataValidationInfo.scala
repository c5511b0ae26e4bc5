// Host stand-in: a validation failure recorded on a context (see README, "Host stand-in").
package com.dravivo.core.objectmanagement

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

case class DataValidationInfo(guid: IDravivoIdentifier, errorFields: java.util.Map[String, String])

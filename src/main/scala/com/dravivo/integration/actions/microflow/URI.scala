/*
 * Converts an HttpLocation to a java.net.URI, turning any conversion failure into a client-side
 * WebserviceException that names the bad location.
 */
package com.dravivo.integration.actions.microflow

import java.net.{URI => JavaURI}

import com.dravivo.http.HttpLocation
import com.dravivo.integration.WebserviceException

import scala.util.{Failure, Try}

object URI {
  def apply(location: HttpLocation): Try[JavaURI] = {
    Try(location.toUri)
      .recoverWith {
        case e =>
          Failure(new WebserviceException("Client", s"'${location.location}' is not a valid URL", e))
      }
  }
}

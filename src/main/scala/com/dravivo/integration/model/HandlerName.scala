package com.dravivo.integration.model

import com.dravivo.integration.model.rest.{ModelPublishedRestService, ModelPublishedRestServiceOperation}
import com.dravivo.m2ee.api.IMxRuntimeRequest
import javax.servlet.http.HttpServletRequest

/** Rest service handler name
  *
  * A rest service handler is addressable with a name, the directory-like structure represents it
  * Its resources are those that start with this name.
  *
  * Think of it as:
  * HandlerName + '/' + RemainingPart
  *
  * A handler name built by create always ends with a slash
  *
  */
case class HandlerName(name: String) {

  /** Checks if a published rest service is served by this handler */
  def serves(service: ModelPublishedRestService): Boolean = {
    // The second test matches a service whose path is exactly the name without its slash; for name
    // "api/", path "api" is served and "apiv2" is not.
    service.getPath.startsWith(name) || service.getPath == name.stripSuffix("/")
  }

  /** Checks if a request is handled by this handler */
  def handles(request: IMxRuntimeRequest): Boolean = {
    // Resource paths carry a leading slash that the name lacks.
    val path = request.getResourcePath
    path.startsWith("/" + name) || path == "/" + name.stripSuffix("/")
  }

  /** Remaining part of a published rest service with this handler name */
  def remainingPath(service: ModelPublishedRestService): String = {
    service.getPath.stripPrefix(name)
  }

  /** Remaining part of a operation in published rest service with this handler name */
  def remainingPath(operation: ModelPublishedRestServiceOperation): String = {
    operation.getPath.stripPrefix(name)
  }

  /** Remaining part of a HTTP request with this handler name */
  def remainingPath(httpServletRequest: HttpServletRequest): String = {
    // Request URIs start with a slash, so "/api/orders" leaves "orders".
    httpServletRequest.getRequestURI.stripPrefix(s"/$name")
  }
}

object HandlerName {

  /** Takes the first path segment, including its trailing slash, as the handler name */
  def create(rootBasedPath: String): HandlerName = {
    val index = rootBasedPath.indexOf("/")
    val name =
      // A path with no slash becomes the whole name: "api" gives "api/", while "api/v1/x" also
      // gives "api/".
      if (index == -1) rootBasedPath + "/"
      else rootBasedPath.substring(0, index + 1)

    HandlerName(name)
  }
}

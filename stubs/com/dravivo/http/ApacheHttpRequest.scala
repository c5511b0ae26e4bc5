// Host stand-in: an Apache HttpClient request for a method and URI (see README, "Host stand-in").
package com.dravivo.http

import java.net.URI
import com.dravivo.integration.model.services.ModelHttpMethod
import org.apache.http.client.methods._

object ApacheHttpRequest {
  def apply(method: ModelHttpMethod, uri: URI): HttpRequestBase = method match {
    case ModelHttpMethod.GET => new HttpGet(uri)
    case ModelHttpMethod.HEAD => new HttpHead(uri)
    case ModelHttpMethod.POST => new HttpPost(uri)
    case ModelHttpMethod.PUT => new HttpPut(uri)
    case ModelHttpMethod.PATCH => new HttpPatch(uri)
    case ModelHttpMethod.DELETE => new HttpDelete(uri)
  }
}

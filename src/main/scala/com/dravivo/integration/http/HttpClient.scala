/*
 * Base execute throws NotImplementedError; mixed-in traits override it and chain through super.
 */
package com.dravivo.integration.http

import org.apache.http.client.methods.HttpRequestBase

trait HttpClient {
  protected def execute(request: HttpRequestBase): HttpResponse = throw new NotImplementedError
}

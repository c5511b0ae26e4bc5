// Host stand-in: sends requests with an Apache HttpClient 4 client (see README, "Host stand-in").
package com.dravivo.http

import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.client.methods._

/** Sends requests with one client. */
class HttpExecutor(val client: CloseableHttpClient)

object HttpExecutor {
  def request[T](executor: HttpExecutor, request: HttpUriRequest)(handle: org.apache.http.HttpResponse => T): T = {
    val response = executor.client.execute(request)
    try handle(response) finally response.close()
  }
}

/*
 * Contract for serving published web services: whether any exist, dispatching one call by path,
 * and building handler and documentation URLs.
 */
package com.dravivo.integration.webservices.publish

import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}

trait PublishedWebserviceModule {

  def hasPublishedServices: Boolean

  def handleWebserviceCall(request: IMxRuntimeRequest, response: IMxRuntimeResponse, path: String): Unit

  def getWebserviceHandlerURLFromConfiguration: String

  def getWebserviceHandlerURL(request: IMxRuntimeRequest): String

  def getWebserviceDocHandlerURL(request: IMxRuntimeRequest): String

}

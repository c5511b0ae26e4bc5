/*
 * Holds the settings for one outgoing web service call: the imported service, header and body
 * parts, target namespace, HTTP authentication, custom headers, validation, timeout and one-way
 * mode.
 */
package com.dravivo.integration.webservices.call

import com.dravivo.http.HttpHeaders
import com.dravivo.integration.webservices.call.messageparts.MessageRequestPart

case class RequestInfo(importedService: Option[ImportedService],
                       headerPart: MessageRequestPart,
                       bodyPart: MessageRequestPart,
                       wsdlTargetNamespace: String,
                       useHttpAuthentication: Boolean,
                       httpAuthenticationUserName: String,
                       httpAuthenticationPassword: String,
                       customHttpHeaders: HttpHeaders,
                       shouldValidate: Boolean,
                       requestTimeout: Int,
                       callAsOneWayService: Boolean) {

  /**
   * Prints authentication, custom header and namespace details with the password always shown as
   * asterisks. The imported service, the message parts, validation, timeout and the one-way flag
   * are left out.
   */
  override def toString(): String = {
    "RequestInfo:\n" +
      s"\tHttp authentication: $useHttpAuthentication\n" +
      s"\tHttp authentication user name: $httpAuthenticationUserName\n" +
      "\tHttp authentication password: ********\n" +
      s"\tCustom http headers: ${(for ((key, value) <- customHttpHeaders.headers)
        yield s"\t\t$key:$value")
        .mkString}" +
      s"\tWSDL target namespace: $wsdlTargetNamespace\n"
  }
}

/*
 * Collects string names: "System."-prefixed qualified names for HTTP response, request, header,
 * header-association and file-document types, plus the bare member names used with them.
 */
package com.dravivo.integration.model.constants

object SystemModuleConstants {
  val HTTP_RESPONSE = "System.HttpResponse"

  // HTTP Response fields
  val HTTP_RESPONSE_HTTP_VERSION = "HttpVersion"
  val HTTP_RESPONSE_STATUS_CODE = "StatusCode"
  val HTTP_RESPONSE_REASON_PHRASE = "ReasonPhrase"
  val HTTP_RESPONSE_CONTENT = "Content"

  val HTTP_REQUEST = "System.HttpRequest"
  val HTTP_REQUEST_URI = "Uri"
  /**
   * This constant and the next hold the same text as the response HttpVersion and Content names,
   * so the two sets give equal strings.
   */
  val HTTP_MESSAGE_HTTP_VERSION = "HttpVersion"
  val HTTP_MESSAGE_CONTENT = "Content"
  val HTTP_HEADER = "System.HttpHeader"
  val HTTP_HEADER_KEY = "Key"
  val HTTP_HEADER_VALUE = "Value"
  val HTTP_HEADERS_ASSOCIATION = "System.HttpHeaders"
  val FILE_DOCUMENT = "System.FileDocument"
}

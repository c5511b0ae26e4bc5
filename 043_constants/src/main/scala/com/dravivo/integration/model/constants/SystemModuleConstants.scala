package com.dravivo.integration.model.constants

object SystemModuleConstants {
  /**
   * Module-qualified entity name; the field constants below are bare names on this entity.
   */
  val HTTP_RESPONSE = "System.HttpResponse"

  // HTTP Response fields
  val HTTP_RESPONSE_HTTP_VERSION = "HttpVersion"
  val HTTP_RESPONSE_STATUS_CODE = "StatusCode"
  val HTTP_RESPONSE_REASON_PHRASE = "ReasonPhrase"
  val HTTP_RESPONSE_CONTENT = "Content"
}

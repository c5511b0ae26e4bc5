/*
 * Carries a target URL string as a ResponseType, stored exactly as given.
 */
package com.dravivo.integration.service

case class RedirectResponse(newUrl: String) extends ResponseType

/*
 * A 404 error whose message embeds the path in quotes, so "/a" gives "Service not found for '/a'."
 */
package com.dravivo.integration.service

case class ServiceNotFoundResponse(servicePath: String) extends ErrorResponse(code = 404, message = s"Service not found for '$servicePath'.")

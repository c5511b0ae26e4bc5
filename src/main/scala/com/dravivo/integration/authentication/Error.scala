/*
 * An authentication result variant that carries only a message string.
 */
package com.dravivo.integration.authentication

case class Error(message:String) extends AuthenticationResult

/*
 * A ResolveResult case with type parameter Nothing, holding only a text message and no value.
 */
package com.dravivo.integration.odata.publish.uriparser

case class Unresolved(message: String) extends ResolveResult[Nothing]

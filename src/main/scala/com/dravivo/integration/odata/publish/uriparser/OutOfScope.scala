/*
 * A singleton ResolveResult case with type parameter Nothing, carrying neither a value nor a
 * message.
 */
package com.dravivo.integration.odata.publish.uriparser

case object OutOfScope extends ResolveResult[Nothing]

/*
 * A ResolveResult case holding one value of type A, and covariant in A.
 */
package com.dravivo.integration.odata.publish.uriparser

final case class Resolved[+A](value: A) extends ResolveResult[A]

/*
 * Node that pairs a name string with a key predicate expression and can itself be used as an
 * expression.
 */
package com.dravivo.integration.model.odata

case class ResourcePath(name: String, keyPredicate: Expression) extends Expression

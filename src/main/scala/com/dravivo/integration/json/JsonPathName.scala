/*
 * Holds five fixed label strings, each equal to its own backquoted name.
 */
package com.dravivo.integration.json

object JsonPathName {
  val `(Array)` = "(Array)"
  val `(Object)` = "(Object)"
  val `(Wrapper)` = "(Wrapper)"
  val `(Value)` = "(Value)"
  val `(Empty)` = "(Empty)"
}

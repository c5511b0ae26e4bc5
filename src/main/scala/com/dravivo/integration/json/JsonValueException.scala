/*
 * Defines a checked exception whose message defaults to empty and cause to null.
 */
package com.dravivo.integration.json

case class JsonValueException(private val message: String = "",
                                private val cause: Throwable = None.orNull)
  extends Exception(message, cause)

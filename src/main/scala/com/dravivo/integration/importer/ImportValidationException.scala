/*
 * Import validation failure; a None cause reaches Exception as null.
 */
package com.dravivo.integration.importer

case class ImportValidationException(message: String, cause: Option[Throwable]) extends Exception(message, cause.orNull)

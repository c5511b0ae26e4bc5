/*
 * Collects SAX parse problems instead of throwing. Warnings keep only their messages, while errors
 * and fatal errors are both stored as exceptions in the order they arrive.
 */
package com.dravivo.integration.xml

import org.xml.sax.{ ErrorHandler, SAXParseException }

import scala.collection.mutable.ListBuffer

class SAXParserErrorHandler(
  warnings: ListBuffer[String] = new ListBuffer[String](),
  exceptions: ListBuffer[SAXParseException] = new ListBuffer[SAXParseException]()
) extends ErrorHandler {

  override def error(saxParseException: SAXParseException): Unit = {
    // A recoverable error is handled like a fatal one, so either makes getLastException non-empty.
    fatalError(saxParseException)
  }

  override def fatalError(saxParseException: SAXParseException): Unit = {
    exceptions += saxParseException
  }

  override def warning(saxParseException: SAXParseException): Unit = {
    warnings += saxParseException.getMessage()
  }

  def getWarnings: List[String] = warnings.toList

  /**
   * Returns the live buffer itself, unlike getWarnings, which returns an immutable copy.
   */
  def getExceptions: ListBuffer[SAXParseException] = exceptions

  def getLastException: Option[SAXParseException] = exceptions.lastOption
}

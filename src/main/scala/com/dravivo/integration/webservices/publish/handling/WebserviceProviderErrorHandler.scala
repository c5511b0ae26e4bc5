/*
 * SAX error handler that records parse problems: errors and fatal errors keep only the latest
 * exception, and warnings append their messages to a buffer.
 */
package com.dravivo.integration.webservices.publish.handling

import org.xml.sax.{ErrorHandler, SAXParseException}
import scala.collection.mutable.ListBuffer

class WebserviceProviderErrorHandler(warnings:ListBuffer[String] = ListBuffer() ) extends ErrorHandler {

	/**
	 * Stays null until the first error, and each later error replaces it.
	 */
	var exception: SAXParseException = _

	def error(x: SAXParseException) {
		fatalError(x);
	}

	def fatalError(x: SAXParseException) {
		exception = x;
	}

	def warning(x: SAXParseException) {
		warnings += x.getMessage
	}

	def getException: SAXParseException = {
		return exception;
	}

	def getWarnings: List[String] = {
		return warnings.toList;
	}
}

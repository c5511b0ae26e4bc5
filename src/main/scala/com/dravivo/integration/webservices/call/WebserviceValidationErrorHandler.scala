/*
 * Reports XML schema validation problems to the web services log node before acting on them.
 * Errors and fatal errors are logged at error level with the parser message and stack trace, then
 * passed on as the cause of the thrown exception.
 */
package com.dravivo.integration.webservices.call

import com.dravivo.core.impl.MxRuntimeImpl
import com.dravivo.integration.IntegrationConstants
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.sun.xml.ws.developer.ValidationErrorHandler
import org.xml.sax.{SAXException, SAXParseException}

/**
 * Errors and fatal errors abort validation by throwing DravivoRuntimeException instead of
 * SAXException. Warnings are only logged at debug level.
 */
class WebserviceValidationErrorHandler extends ValidationErrorHandler {

  @throws[SAXException]
  override def error(exception: SAXParseException): Unit = {
    logger.error("Error occurred while parsing xml: " + exception.getMessage, exception)
    throw new DravivoRuntimeException("Error validating xml against xsd", exception)
  }

  @throws[SAXException]
  override def fatalError(exception: SAXParseException): Unit = {
    logger.error("Fatal error occurred while parsing xml: " + exception.getMessage, exception)
    throw new DravivoRuntimeException("Fatal error validating xml against xsd", exception)
  }

  @throws[SAXException]
  override def warning(exception: SAXParseException): Unit = {
    logger.debug("Warning generated during xml import", exception)
  }

  /**
   * Although it is declared last, this val is set during construction, before any handler method
   * can run on the instance.
   */
  private final val logger = MxRuntimeImpl.getInstance().getLogger(IntegrationConstants.WebServicesLogNodeName)

}

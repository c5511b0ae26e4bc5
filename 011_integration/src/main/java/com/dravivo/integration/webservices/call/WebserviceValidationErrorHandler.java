/*
 * Schema validation handler registered through SchemaValidationFeature for JAX-WS calls. Errors
 * and fatal errors are logged and then abort the call with DravivoRuntimeException, while warnings
 * are only logged at debug level and validation goes on.
 */
package com.dravivo.integration.webservices.call;

import com.dravivo.core.impl.MxRuntimeImpl;
import com.dravivo.integration.IntegrationConstants;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.sun.xml.ws.developer.ValidationErrorHandler;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class WebserviceValidationErrorHandler extends ValidationErrorHandler {

    /**
     * The logger is looked up from the runtime singleton each time a handler instance is created.
     */
    private final ILogNode logger = MxRuntimeImpl.getInstance().getLogger(IntegrationConstants.WebServicesLogNodeName());

    @Override
    public void error(SAXParseException saxParseException) throws SAXException {
        logger.error("Error occurred while parsing xml: " + saxParseException.getMessage(), saxParseException);
        // Throwing a runtime exception stops validation at the first error instead of collecting
        // several.
        throw new DravivoRuntimeException("Error validating xml against xsd", saxParseException);
    }

    @Override
    public void fatalError(SAXParseException saxParseException) throws SAXException {
        logger.error("Fatal error occurred while parsing xml: " + saxParseException.getMessage(), saxParseException);
        throw new DravivoRuntimeException("Fatal error validating xml against xsd", saxParseException);
    }

    @Override
    public void warning(SAXParseException saxParseException) throws SAXException {
        logger.debug("Warning generated during xml import", saxParseException);
    }
}

/*
 * Handles schema validation problems raised under SchemaValidationFeature: errors and fatal errors
 * are logged and then thrown as unchecked exceptions, while warnings are only logged at debug
 * level.
 */
package com.dravivo.integration.webservices.call;

import com.dravivo.core.impl.MxRuntimeImpl;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.sun.xml.ws.developer.ValidationErrorHandler;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Error handler which takes care of validation error on messages to ws services
 */

public class WebserviceValidationErrorHandler extends ValidationErrorHandler {
        private final ILogNode logger = MxRuntimeImpl.getInstance().getLogger("XmlImporter");
        
        @Override
        public void error(SAXParseException exception) throws SAXException {
            logger.error("Error occurred while parsing xml: " + exception.getMessage(), exception);
            // The exception is unchecked, so it escapes the declared SAXException signature and
            // carries the parse exception as its cause.
            throw new DravivoRuntimeException("Error validating xml against xsd", exception); 
        }

        @Override
        public void fatalError(SAXParseException exception) throws SAXException {
            logger.error("Fatal error occurred while parsing xml: " + exception.getMessage(), exception);
            throw new DravivoRuntimeException("Fatal error validating xml against xsd",  exception);
            
        }

        @Override
        public void warning(SAXParseException exception) throws SAXException {
            // Warnings are logged without a message of their own and never abort validation.
            logger.debug("Warning generated during xml import", exception);          
        }

 }

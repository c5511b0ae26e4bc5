/*
 * Validation callbacks for XML parsing that log under the XmlImporter log node.
 */
package com.dravivo;

import com.dravivo.core.impl.MxRuntimeImpl;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.sun.xml.ws.developer.ValidationErrorHandler;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Logs validation problems; errors and fatal errors are rethrown as runtime
 * exceptions, warnings are only logged at debug level.
 * 
 */
public class XmlValidationErrorHandler extends ValidationErrorHandler
{
	private final ILogNode logger = MxRuntimeImpl.getInstance().getLogger("XmlImporter");

	
	@Override
	public void error(SAXParseException e) throws SAXException {
		logger.error("Error occurred while parsing xml: " + e.getMessage(), e);
		// Throwing an unchecked exception from the callback stops validation at the first error
		// instead of collecting further errors.
		throw new DravivoRuntimeException("Error validating xml against xsd", e);
	}

	@Override
	public void fatalError(SAXParseException e) throws SAXException {
		logger.error("Fatal error occurred while parsing xml: " + e.getMessage(), e);
		throw new DravivoRuntimeException("Fatal error validating xml against xsd", e);
	}

	@Override
	public void warning(SAXParseException e) throws SAXException {
		// Warnings do not interrupt parsing.
		logger.debug("Warning generated during xml import", e);
	}

}

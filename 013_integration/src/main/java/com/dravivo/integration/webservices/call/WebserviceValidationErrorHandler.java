/*
 * Receives the validation problems that JAX-WS reports when XML is checked against an XSD, and
 * writes them to the web services log node.
 */
package com.dravivo.integration.webservices.call;

import com.dravivo.basis.impl.MxRuntimeImpl;
import com.dravivo.integration.IntegrationConstants;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.sun.xml.ws.developer.ValidationErrorHandler;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Errors and fatal errors abort validation by throwing an unchecked DravivoRuntimeException after
 * logging; warnings are only logged at debug level and parsing continues.
 */
@SuppressWarnings("restriction")
public class WebserviceValidationErrorHandler extends ValidationErrorHandler {

	/**
	 * Looked up from the MxRuntimeImpl singleton once for each handler instance, when it is
	 * constructed.
	 */
	private final ILogNode logger = MxRuntimeImpl.getInstance().getLogger(
			IntegrationConstants.WebServicesLogNodeName());

	public WebserviceValidationErrorHandler() {
	}

	@Override
	public void error(SAXParseException exception) throws SAXException {
		logger.error("Error occurred while parsing xml: " + exception.getMessage(), exception);
		// The SAXParseException is kept as the cause, so callers still get its line and column
		// details.
		throw new DravivoRuntimeException("Error validating xml against xsd", exception);
	}

	@Override
	public void fatalError(SAXParseException exception) throws SAXException {
		logger.error("Fatal error occurred while parsing xml: " + exception.getMessage(), exception);
		throw new DravivoRuntimeException("Fatal error validating xml against xsd", exception);
	}

	@Override
	public void warning(SAXParseException exception) throws SAXException {
		// Nothing is thrown here, so validation carries on after any number of warnings.
		logger.debug("Warning generated during xml import", exception);
	}

}

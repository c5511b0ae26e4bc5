/*
 * SAX error handler for XML import that logs every problem to the XmlImporter log node.
 * Recoverable errors are logged and turned into a ValidationException, so parsing stops. Fatal
 * errors are logged and rethrown unchanged, while warnings are only logged at debug level and
 * parsing continues.
 */
package com.dravivo;

import com.dravivo.core.impl.MxRuntimeImpl;
import com.dravivo.logging.ILogNode;

import org.apache.fop.fo.ValidationException;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

class XmlImportErrorHandler implements ErrorHandler
{
	private final ILogNode logger; 
	
	public XmlImportErrorHandler()
	{
		logger = MxRuntimeImpl.getInstance().getLogger("XmlImporter");
	}
	
	@Override
	public void error(SAXParseException exception) throws SAXException 
	{
		logger.error("Error occurred while parsing xml: " + exception.getMessage(), exception);
		throw new ValidationException(exception.getMessage());
	}

	@Override
	public void fatalError(SAXParseException exception) throws SAXException 
	{
		logger.error("Fatal error occurred while parsing xml: " + exception.getMessage(), exception);
		throw exception;
	}

	@Override
	public void warning(SAXParseException exception) throws SAXException 
	{
		logger.debug("Warning generated during xml import", exception);
	}  
}

/*
 * Imports an XML document into domain objects by streaming it through a SAX reader whose content
 * handler, an XMLStreamingHandler, is built from a named import mapping. Parsing runs inside a
 * context transaction: the transaction is ended when parsing completes or hits the result limit,
 * and rolled back on any other failure. When validation is on, the mapping's schema is written to
 * a temporary xsd file, set on the reader and deleted once the import finishes.
 */
package com.dravivo.integration.xmlimporter;

import com.ctc.wstx.exc.WstxParsingException;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.integration.Integration;
import com.dravivo.integration.model.importmappings.ModelImportMapping;
import com.dravivo.integration.model.xmlschemas.ModelXmlSchemaContents;
import com.dravivo.integration.xml.SchemaLocationResolver;
import com.dravivo.integration.xml.XsdUtil;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.apache.fop.fo.ValidationException;
import org.apache.xerces.jaxp.SAXParserFactoryImpl;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XmlImporter
{

	/**
	 * Logger name passed to the core's getLogger in the constructor.
	 */
	public static final String LOG_NODE_XML_IMPORTER = "XmlImporter";

	/**
	 * Standard JAXP parser property keys; the schema source property holds the temporary xsd File,
	 * which the finally block reads back to delete it.
	 */
	private static final String JAXP_SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";
	private static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
	private static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";

	private final IContext context;
	private final LocalComponent coreadapter;
	private final ILogNode logger;
	private final Integration integration;

	public XmlImporter(Integration integration, LocalComponent coreadapter, IContext context)
	{
		this.integration = integration;
		this.coreadapter = coreadapter;
		this.context = context;

		this.logger = coreadapter.core().getLogger(LOG_NODE_XML_IMPORTER);
	}

	/**
	 * Overload for a raw stream; the reader is then built by createReader from the mapping.
	 */
	public Object importXmlStream(InputStream xmlStream, String xmlToDomainMapping, IDravivoObject contextObject, boolean limitResults, int queueSize, boolean allowInheritance, boolean validate)
	{
		return importXmlStream(null, xmlStream, xmlToDomainMapping, contextObject, limitResults, queueSize, allowInheritance, validate);
	}

	/**
	 * Overload for a caller-supplied SAX source; its own reader and input source are used and
	 * createReader is skipped.
	 */
	public Object importXmlStream(SAXSource saxSource, String xmlToDomainMapping, IDravivoObject contextObject, boolean limitResults, int queueSize, boolean allowInheritance, boolean validate)
	{
		return importXmlStream(saxSource, null, xmlToDomainMapping, contextObject, limitResults, queueSize, allowInheritance, validate);
	}

	private Object importXmlStream(SAXSource saxSource, InputStream xmlStream, String xmlToDomainMapping, IDravivoObject contextObject, boolean limitResults, int queueSize, boolean allowInheritance, boolean validate)
	{
		logger.debug("Initializing xml importer for mapping '" + xmlToDomainMapping + "'");

		Object result = null;
		XMLStreamingHandler sh = null;
		XMLReader xmlReader = null;
		boolean transactionStarted = false;
		boolean imported = false;

		// Looked up before the try, so an unknown mapping name throws before any transaction is
		// started.
		ModelImportMapping mapping = getXmlToDomainMapping(xmlToDomainMapping);
		try
		{
			InputSource inputSource;
			if (saxSource != null)
			{
				xmlReader = saxSource.getXMLReader();
				inputSource = saxSource.getInputSource();
			}
			else
			{
				xmlReader = createReader(mapping, validate);
				inputSource = new InputSource(xmlStream);
			}

			sh = new XMLStreamingHandler(coreadapter, context, mapping, contextObject, validate, limitResults, queueSize, allowInheritance);
			xmlReader.setContentHandler(sh);

			// The flag is set right after starting, so the finally block only ends or rolls back a
			// transaction that actually exists.
			context.startTransaction();
			transactionStarted = true;

			xmlReader.parse(inputSource);

			result = sh.getResultValue();
			imported = true;
		}
		catch (LimitSAXException e)
		{
			imported = true;
			if (sh != null)
				result = sh.getResultValue();
		}
		catch (ValidationException e)
		{
			throw new DravivoRuntimeException("Error validating xml against xsd", e);
		}
		catch (SAXException e)
		{
			// Walks the cause chain looking for a wrapped LimitSAXException; for example, a
			// SAXException caused by a RuntimeException caused by a LimitSAXException is treated
			// as the limit case. If the chain ends first, processSAXException throws, so the
			// return is not reached.
			Throwable t = e;
			do
			{
				t = t.getCause();
				if (t == null)
				{
					processSAXException(e);
					return result;
				}
			} while (!(t instanceof LimitSAXException));

			imported = true;
			if (sh != null)
				result = sh.getResultValue();
		}
		catch (Exception e)
		{
			// imported stays false here, so the finally block rolls the transaction back.
			throw new DravivoRuntimeException(e);
		}
		finally
		{
			// Runs on every exit path: a started transaction is ended on success and at the limit,
			// and rolled back on failure.
			if (transactionStarted)
			{
				if (imported)
					context.endTransaction();
				else
					context.rollbackTransAction();
			}
			// Make sure to always remove the xsd file
			if (validate && xmlReader != null)
			{
				try
				{
					// Reads back the File that createReader set as the schema source.
					File xsd = (File) xmlReader.getProperty(JAXP_SCHEMA_SOURCE);
					if (xsd != null)
					{
						xsd.delete();
					}
				}
				catch (Exception e)
				{
					logger.warn("Deleting temporary xsd file for mapping'" + xmlToDomainMapping + "' failed", e);
				}
			}
			logger.debug("Finished importing xml for mapping '" + xmlToDomainMapping + "'");
		}
		return result;
	}

	/**
	 * Create XMLReader instance based on the ModelImportMapping
	 */
	private XMLReader createReader(ModelImportMapping mapping, boolean validate) throws Exception
	{
		// Namespace-aware parser with external general and parameter entities disabled and secure
		// processing on; DTD validation follows the validate flag.
		SAXParserFactory factory = new SAXParserFactoryImpl();
		factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
		factory.setNamespaceAware(true);
		factory.setValidating(validate);

		SAXParser parser = factory.newSAXParser();

		if (validate)
		{
			// The first contents entry becomes the main schema file, while the whole list goes to
			// SchemaLocationResolver so that schemas referenced from it can be resolved.
			List<ModelXmlSchemaContents> xmlschemaContentsList = XsdUtil.getXmlSchemaContentsListFromXmlSchema(integration, mapping.getXmlSchema());
			String schemaContent = xmlschemaContentsList.get(0).getContents();
			File f = createXmlSchemaFile(mapping.getName(), schemaContent);
			parser.setProperty(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
			parser.setProperty(JAXP_SCHEMA_SOURCE, f);
			parser.getXMLReader().setErrorHandler(new CustomErrorHandler());
			parser.getXMLReader().setEntityResolver(new SchemaLocationResolver(xmlschemaContentsList));
		}
		else
		{
			// Without validation, no error handler is installed on the reader.
			parser.getXMLReader().setErrorHandler(null);
		}

		return parser.getXMLReader();
	}

	/**
	 * The file is created in the runtime's configured temp path with the mapping name as prefix;
	 * File.createTempFile rejects prefixes shorter than three characters with an
	 * IllegalArgumentException, which is not caught here.
	 */
	private File createXmlSchemaFile(String mappingName, String schemaContent)
	{
		BufferedWriter writer = null;
		File erx = null;
		try
		{
			erx = File.createTempFile(mappingName, ".xsd", coreadapter.runtime().getConfiguration().getTempPath());
			writer = new BufferedWriter(new FileWriter(erx));
			writer.write(schemaContent);
			writer.close();
		}
		catch (IOException e)
		{
			throw new DravivoRuntimeException("Failed to store XmlSchema file for XmlToDomainMapping '" + mappingName + "'", e);
		}
		return erx;
	}

	/**
	 * Always throws: a wrapped exception from getException is preferred over the SAXException
	 * itself, and a Woodstox parsing error gets a message saying the XML is probably invalid.
	 */
	private void processSAXException(SAXException e)
	{
		Exception cause = e.getException();
		if (cause != null)
		{
			if (cause instanceof WstxParsingException)
				throw new DravivoRuntimeException("Error parsing XML, the XML is probably invalid.", cause);
			throw new DravivoRuntimeException(cause);
		}
		throw new DravivoRuntimeException(e);
	}

	/**
	 * Checks containsKey first so that an unknown name fails with a message naming it instead of
	 * returning null.
	 */
	private ModelImportMapping getXmlToDomainMapping(String name)
	{
		Map<String, ModelImportMapping> mappings = integration.getXmlToDomainMappings();
		if (!mappings.containsKey(name))
			throw new DravivoRuntimeException("No mapping found with name: " + name);
		return mappings.get(name);
	}
}

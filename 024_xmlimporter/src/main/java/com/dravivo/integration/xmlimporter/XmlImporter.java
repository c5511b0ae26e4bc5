package com.dravivo.integration.xmlimporter;

import com.ctc.wstx.exc.WstxParsingException;
import com.dravivo.core.impl.MxRuntimeImpl;
import com.dravivo.integration.internal.InternalIntegration;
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

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.apache.fop.fo.ValidationException;
import org.apache.xerces.jaxp.SAXParserFactoryImpl;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * The importer from XML into Dravivo objects, using a mapping. Each importer is used for one action only.
 */
public class XmlImporter
{
	public static final String LOG_NODE_XML_IMPORTER = "XmlImporter";
	private static final String JAXP_SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";
	private static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
	private static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";

	private final IContext context;
	private final ILogNode logger;
	private final InternalIntegration integration;

	/**
	 * Constructs a new xml importer
	 *
	 * @param integration
	 * @param context
	 */
	public XmlImporter(InternalIntegration integration, IContext context)
	{
		this.integration = integration;
		this.context = context;
		this.logger = integration.core().getLogger(LOG_NODE_XML_IMPORTER);
	}

	/**
	 * Imports an xml stream into Dravivo objects, using the import mapping referred to by the mapping name.
	 * The xml is optionally validated against the xsd of the mapping.
	 *
	 * @param xmlStream Stream that points to an xml
	 * @param qualifiedMappingName Qualified mapping name, like : '{moduleName}.{mappingName}'
	 * @param listRoot Dravivo object passed on to the streaming handler
	 * @param storeResultInVariable Whether the resulting object(s) are returned
	 * @param limit Maximum number of objects to load
	 * @param returnList Whether a list of objects or a single object is returned
	 * @param useValidation Whether the xml is validated against the xsd
	 * @return Returns determined by returnList: List of mendixobjects of the entityname specifed in the mapping,
	 *  or the Dravivo object of the entityname refered by the mapping
	 */
	public Object importXmlStream(InputStream xmlStream, String qualifiedMappingName, IDravivoObject listRoot, boolean storeResultInVariable,
			int limit, boolean returnList, boolean useValidation)
	{
		return importXmlStream(null, xmlStream, qualifiedMappingName, listRoot, storeResultInVariable, limit, returnList, useValidation);
	}

	public Object importXmlStream(SAXSource saxSource, String qualifiedMappingName, IDravivoObject listRoot, boolean storeResultInVariable,
			int limit, boolean returnList, boolean useValidation)
	{
		return importXmlStream(saxSource, null, qualifiedMappingName, listRoot, storeResultInVariable, limit, returnList, useValidation);
	}

	/*
	 * Starts the actual import. Depending in the given arguments, either takes the InputStream, or
	 * the InputSource from the sax source.
	 */
	private Object importXmlStream(SAXSource saxSource, InputStream xmlStream, String qualifiedMappingName, IDravivoObject listRoot, boolean storeResultInVariable,
			int limit, boolean returnList, boolean useValidation)
	{
		logger.debug("Initializing xml importer for mapping '" + qualifiedMappingName + "'");
		XMLReader xmlReader = null;
		// The mapping is resolved before the try, so an unknown name fails without touching the
		// transaction.
		ModelImportMapping mapping = getImportMapping(qualifiedMappingName);
		XMLStreamingHandler ssh = null;
		boolean transactionStarted = false;
		boolean imported = false;

		try
		{
			InputSource inputSource;
			// A supplied SAXSource brings its own reader, so createReader's features, schema and
			// error handler apply only to the stream path.
			if (saxSource != null)
			{
				xmlReader = saxSource.getXMLReader();
				inputSource = saxSource.getInputSource();
			}
			else
			{
				xmlReader = createReader(mapping, useValidation);
				inputSource = new InputSource(xmlStream);
			}
			ssh = new XMLStreamingHandler(integration, context, mapping, listRoot, useValidation, storeResultInVariable, limit, returnList);
			xmlReader.setContentHandler(ssh);

			// One transaction spans the whole parse. Once started, the finally block ends it, or
			// rolls it back when the import failed.
			context.startTransaction();//Start one transaction for the whole import.
			transactionStarted = true;
			xmlReader.parse(inputSource);
			imported = true;
			return ssh.getResultValue();
		}
		catch (LimitSAXException e)
		{
			// Reaching the limit is a normal end: the objects collected so far are returned.
			imported = true;
			return ssh != null ? ssh.getResultValue() : null;
		}
		catch (ValidationException e)
		{
			throw new DravivoRuntimeException("Error validating xml against xsd",e);
		}
		catch (SAXException e)
		{
			// see if the limit was reached inside a wrapped exception
			Throwable cause = e;
			while ((cause = cause.getCause()) != null)
			{
				if (cause instanceof LimitSAXException)
				{
					imported = true;
					return ssh != null ? ssh.getResultValue() : null;
				}
			}
			// processSAXException throws on every path, so the final return null is not reached
			// from here.
			processSAXException(e);
		}
		catch (Exception e)
		{
			throw new DravivoRuntimeException(e);
		}
		finally
		{
			if (transactionStarted)
			{
				if (imported)
					context.endTransaction();
				else
					context.rollbackTransAction();
			}

			// The temporary xsd written by createReader is found again through the reader
			// property. A failed delete is only logged.
			if (useValidation && xmlReader != null)
			{
				try
				{
					File tempFile = (File) xmlReader.getProperty(JAXP_SCHEMA_SOURCE);
					if (tempFile != null)
					{
						tempFile.delete();
					}
				}
				catch (Exception e)
				{
					logger.warn("Deleting temporary xsd file for mapping'" + qualifiedMappingName + "' failed", e);
				}
			}

			logger.debug("Finished importing xml for mapping '" + qualifiedMappingName + "'");
		}
		return null;
	}

	private XMLReader createReader(ModelImportMapping mapping, boolean useValidation) throws Exception
	{
		SAXParserFactory factory = new SAXParserFactoryImpl();
		// With namespace-prefixes on, xmlns declarations also appear in the attribute list that
		// mapAttributes walks.
		factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
		// External entities are not resolved.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		// Namespace awareness is needed for element URIs and for startPrefixMapping to be called.
		factory.setNamespaceAware(true);
		factory.setValidating(useValidation);
		SAXParser parser = factory.newSAXParser();

		if (useValidation)
		{
			List<ModelXmlSchemaContents> xmlSchemaContentsList = XsdUtil.getXmlSchemaContentsListFromXmlSchema(integration, mapping.getXmlSchema());

			// assuming the first XMLSchemaContents object is the top-level xsd
			String topLevelXsd = xmlSchemaContentsList.get(0).getContents();
			File xmlSchemaContentsFile =  createXmlSchemaFile(mapping.getName(), topLevelXsd);

			parser.setProperty(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
			// The schema source is passed as a file, which is why the xsd is written to a
			// temporary file first.
			parser.setProperty(JAXP_SCHEMA_SOURCE, xmlSchemaContentsFile);

			parser.getXMLReader().setErrorHandler(new CustomErrorHandler());
			parser.getXMLReader().setEntityResolver(new SchemaLocationResolver(xmlSchemaContentsList));
		}
		else
		{
			parser.getXMLReader().setErrorHandler(null);
		}
		return parser.getXMLReader();
	}

	private File createXmlSchemaFile(String mappingName, String xmlSrchemaContents)
	{
		try
		{
			// createTempFile needs a prefix of at least three characters; a shorter mapping name
			// throws IllegalArgumentException, which this catch does not handle.
			File file = File.createTempFile(mappingName, ".xsd", this.integration.configuration().getTempPath());
			BufferedWriter bw = new BufferedWriter(new FileWriter(file));
			bw.write(xmlSrchemaContents);
			bw.close();
			return file;
		}
		catch (IOException e)
		{
			throw new DravivoRuntimeException("Failed to store XmlSchema file for ImportMapping '" + mappingName + "'",e);
		}
	}

	private void processSAXException(SAXException e)
	{
		// The wrapped cause is rethrown in preference to the SAXException, with a clearer message
		// for Woodstox parse errors.
		Exception conn = e.getException();
		if(conn != null)
		{
			if(conn instanceof WstxParsingException)
			{
				throw new DravivoRuntimeException("Error parsing XML, the XML is probably invalid.",conn);
			}
			throw new DravivoRuntimeException(conn);
		}
		throw new DravivoRuntimeException(e);
	}

	private ModelImportMapping getImportMapping(String qualifiedMappingName)
	{
		Map<String, ModelImportMapping> mappings = this.integration.getImportMappings();
		// Checked up front so an unknown name gives a named error instead of a null mapping.
		if (!mappings.containsKey(qualifiedMappingName))
			throw new DravivoRuntimeException("No mapping found with name: " + qualifiedMappingName);
		return mappings.get(qualifiedMappingName);
	}

	/**
	 * Internal class for handling parsing errors during the XML import.
	 *
	 */
	class CustomErrorHandler implements ErrorHandler
	{
		private final ILogNode logger = MxRuntimeImpl.getInstance().getLogger(LOG_NODE_XML_IMPORTER);

		@Override
		public void error(SAXParseException exception) throws SAXException
		{
			logger.error("Error occurred while parsing xml: " + exception.getMessage(), exception);
			// Throwing turns recoverable validation errors into a parse abort, which the importer
			// reports as a validation failure.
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
			// Warnings never stop the import.
			logger.debug("Warning generated during xml import", exception);
		}
	}
}

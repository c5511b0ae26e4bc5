/*
 * Imports an XML stream through a named import mapping and returns what XMLStreamingHandler
 * collected. It looks up the mapping, decides on schema validation, and either takes the reader
 * from a given SAXSource or builds a namespace-aware Xerces reader with external entities turned
 * off. The parse runs in one context transaction, which is ended on normal completion or a limit
 * stop and rolled back on any other error. When validating, the schema is written to a temporary
 * .xsd file that is deleted after the parse. Parser errors surface as DravivoRuntimeException.
 */
package com.dravivo.integration.xmlimporter;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.integration.Integration;
import com.dravivo.integration.model.importmappings.ModelImportMapping;
import com.dravivo.integration.model.xmlschemas.ModelXmlSchema;
import com.dravivo.integration.model.xmlschemas.ModelXmlSchemaContents;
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

public class XmlImporter {
	/**
	 * Same node name as the one XMLStreamingHandler uses for its own logger.
	 */
	public static final String LOG_NODE_XML_IMPORTER = "XmlImporter";
    /**
     * JAXP property keys that point the parser at the schema file and switch validation to W3C XML
     * Schema.
     */
    private static final String JAXP_SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";
    private static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
    private static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";

	private final IContext context;
	private final LocalComponent component;
	private final ILogNode logger;
	
	private final Integration integration;

	public XmlImporter(Integration integration, LocalComponent component, IContext context) {
		this.integration = integration;
		this.component = component;
		this.context = context;
		logger = component.core().getLogger(LOG_NODE_XML_IMPORTER);
	}
	
	/**
	 * The reader is built from the mapping's settings.
	 */
	public Object importXmlStream(InputStream xmlStream, String mappingName, IDravivoObject inputObject, boolean storeResultInVariable, 
			int limit, boolean hasListReturnValue) {
		return importXmlStream(null, xmlStream, mappingName, inputObject, storeResultInVariable, limit, hasListReturnValue);
	}
	
	/**
	 * The source's own reader and input source are used as given, so createReader's parser
	 * configuration is not applied.
	 */
	public Object importXmlStream(SAXSource source, String mappingName, IDravivoObject inputObject,  boolean storeResultInVariable, 
			int limit, boolean hasListReturnValue) {
		return importXmlStream(source, null, mappingName, inputObject, storeResultInVariable, limit, hasListReturnValue);
	}
	

    private Object importXmlStream(SAXSource source, InputStream xmlStream, String mappingName, IDravivoObject inputObject,  boolean storeResultInVariable, 
    		int limit, boolean hasListReturnValue) {
		logger.debug("Initializing xml importer for mapping '" + mappingName + "'");
		
		XMLReader reader = null;
		XMLStreamingHandler dh = null;
		// These flags tell the finally block whether a transaction exists and whether to end it or
		// roll it back.
		boolean transactionStarted = false;
		boolean imported = false;
		
        // Find the import mapping entity
        ModelImportMapping mapping = getXmlToDomainMapping(mappingName);
        // Computed before the try so the finally block knows whether a temporary schema file may
        // need deleting.
        boolean useValidation = shouldValidate(mapping);

        try
        {
            // Create reader
            InputSource inputSource;
            if (source != null) {
            	reader = source.getXMLReader();
            	inputSource = source.getInputSource();
            }
            else {
            	reader = createReader(mapping);
        		inputSource = new InputSource(xmlStream);
            }
	        
	        // Set content handler which handles the parsing of xml element by element
	        dh = new XMLStreamingHandler(component, context, mapping, inputObject, useValidation, 
	        		storeResultInVariable, limit, hasListReturnValue);
	        reader.setContentHandler(dh);
	        
	        // all reads/changes are in this main transaction
	        context.startTransaction();
	        // Set only after the start succeeds, so a failure earlier never ends or rolls back a
	        // transaction this call did not open.
	        transactionStarted = true;
	        
	        // Runs synchronously, and every handler callback happens inside this call and the
	        // transaction.
	        reader.parse(inputSource);
	        
	        imported = true;
	        return  dh.getResultValue();
        }
        catch (LimitSAXException exception) {
        	// A limit stop is a normal end, so the transaction is ended rather than rolled back.
        	imported = true;
        	return dh == null ? null : dh.getResultValue();
        }
        catch (ValidationException exception) {
			throw new DravivoRuntimeException("Error validating xml against xsd", exception);
		}
        catch (SAXException exception) {
    		// A LimitSAXException may arrive wrapped as the cause of another SAXException, so the
    		// whole cause chain is searched before treating it as an error.
    		Throwable current = exception;
        	while ((current = current.getCause()) != null) {
        		if (current instanceof LimitSAXException) {
        			imported = true;
        			return dh == null ? null : dh.getResultValue();
        		}
        	}
        	// Always throws, after unwrapping any embedded exception.
        	processSAXException(exception);
        }
        catch (Exception exception) {
			throw new DravivoRuntimeException(exception);
		}
        finally
		{
			// close the transaction started by this call, or roll it back when the import failed
			if (transactionStarted) {
				// Success and limit stops end the transaction. Validation, parser and other errors
				// roll it back.
				if (imported)
					context.endTransaction();
				else
					context.rollbackTransAction();
			}

            // clean up the .xsd for validation so it does not hang in the temp directory
			try {
				if (useValidation && reader != null) {
					// Reads back the File that createReader set as the schema source.
					File xmlSchemaFile = (File) reader.getProperty(JAXP_SCHEMA_SOURCE);
					if(xmlSchemaFile != null) {
                        xmlSchemaFile.delete();
                    }
				}
			} catch(Exception deleteEx) {
				logger.warn("Deleting temporary xsd file for mapping'" + mappingName + "' failed", deleteEx);
			}
	
			logger.debug("Finished importing xml for mapping '" + mappingName + "'");
		}
		
		return null;
	}
		
	/**
	 * Uses only the first schema contents entry and falls back to an empty string when no schema
	 * is found, which turns validation off.
	 */
	private String getXmlSchemaContents(ModelImportMapping mapping) {
		String schemaContents = "";

		List<ModelXmlSchemaContents> schemaContentElements = getXmlSchemas(mapping);
		if (schemaContentElements != null) {
			schemaContents = schemaContentElements.get(0).getContents();
		}
		return schemaContents;
	}

	private List<ModelXmlSchemaContents> getXmlSchemas(ModelImportMapping mapping) {
		List<ModelXmlSchemaContents> schemaContents = null;
		
		// A blank schema name means no schema is looked up.
		if (!"".equals(mapping.xmlSchema())) {
			String xmlSchemaName = mapping.getXmlSchema();
			
			// Look up the xml schema
			ModelXmlSchema xmlSchema = integration.getXmlSchemas().get(xmlSchemaName);
			if(xmlSchema != null) {
				 // Stays null when the named schema is unknown.
				 schemaContents = xmlSchema.getSchemaContentss();
			}
		}
		return schemaContents;
	}
	
	private XMLReader createReader(ModelImportMapping mapping) throws Exception {
		String xmlSchemaContent = getXmlSchemaContents(mapping);
        boolean useValidation = shouldValidate(mapping);
        
        SAXParserFactory spf = new SAXParserFactoryImpl();
        // With namespace-prefixes on, xmlns declarations are reported as attributes, so they also
        // go through the handler's attribute mapping.
        spf.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
        // Disable external entities (XXE)
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        spf.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
        spf.setNamespaceAware(true);
        // Combined with the schema language property below, validation runs against XSD rather
        // than a DTD.
        spf.setValidating(useValidation);

        SAXParser sp = spf.newSAXParser();
        if(useValidation) {
            // Schema text is written to a temporary file because the schema source property is
            // given a File. The finally block in importXmlStream deletes it.
            File xmlSchema = createXmlSchemaFile(mapping.getName(), xmlSchemaContent);
            sp.setProperty(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
			sp.setProperty(JAXP_SCHEMA_SOURCE, xmlSchema);

            // Configure error handling
    		sp.getXMLReader().setErrorHandler(new CustomErrorHandler());
    		
    		// Configure schema entity resolution
    		sp.getXMLReader().setEntityResolver(new SchemaLocationResolver(getXmlSchemas(mapping)));
        } else {
            // Clears any error handler on the reader when not validating.
            sp.getXMLReader().setErrorHandler(null);
        }
        
        return sp.getXMLReader();
	}
		
	/**
	 * Validation needs both the mapping flag and non-empty schema contents. A flag of true with no
	 * schema found gives false.
	 */
	private boolean shouldValidate(ModelImportMapping mapping) {
        String xmlSchemaContent = getXmlSchemaContents(mapping);
        return mapping.getValidateAgainstSchema() && !xmlSchemaContent.isEmpty();
    }

    private File createXmlSchemaFile(String mappingName, String xmlSchemaContent) {
            BufferedWriter bw = null;
            File tmpXsdFile = null;
            try{
                // Create a temp file
                tmpXsdFile = File.createTempFile(mappingName, ".xsd", component.runtime().getConfiguration().getTempPath());

                bw = new BufferedWriter(new FileWriter(tmpXsdFile));
                bw.write(xmlSchemaContent);
                // Closing here flushes the content before the file is returned. The close in
                // finally then closes an already-closed writer, which changes nothing.
                bw.close();

            } catch(IOException ioex) {
                throw new DravivoRuntimeException("Failed to store XmlSchema file for XmlToDomainMapping '" + mappingName + "'", ioex);
            } finally {
                if (bw != null) {
                    try {
                        bw.close();
                    } catch (IOException closeEx) {
                        logger.warn("Closing temporary xsd file for mapping '" + mappingName + "' failed", closeEx);
                    }
                }
            }

            return tmpXsdFile;
    }
    
    private void processSAXException(SAXException exception) {
    	// The embedded exception, when present, becomes the cause, so the runtime error shows the
    	// original failure rather than the SAX wrapper.
    	if(exception.getException() != null) {
			throw new DravivoRuntimeException(exception.getException());
		} else {
			throw new DravivoRuntimeException(exception);
		}
    }
	
	private ModelImportMapping getXmlToDomainMapping(String mappingName) {
        Map<String, ModelImportMapping> xmlImportMappings = integration.getXmlToDomainMappings();
        // An unknown name fails before any reader, handler or transaction is created.
        if(!xmlImportMappings.containsKey(mappingName)) {
        	throw new DravivoRuntimeException("No mapping found with name: " + mappingName);
        }
        return xmlImportMappings.get(mappingName);
    }
}

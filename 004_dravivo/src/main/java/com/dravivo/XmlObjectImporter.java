/*
 * Imports an XML document into domain objects, using an import mapping that the Integration model
 * holds under the given name. Both public entry points go through doImport, which takes the
 * XMLReader from a given SAXSource or builds one, sets an XMLStreamingHandler as the content
 * handler, and parses inside a transaction. A parse that succeeds, or that stops early on a
 * LimitSAXException, ends the transaction and returns the handler's result. Other failures roll
 * the transaction back and surface as DravivoRuntimeException. When the mapping validates,
 * createXmlReader writes the schema to a temporary file that doImport deletes afterwards.
 */
package com.dravivo;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.integration.Integration;
import com.dravivo.integration.model.importmappings.ModelImportMapping;
import com.dravivo.integration.model.importmappings.ModelImportMappingSchemaRef;
import com.dravivo.integration.model.importmappings.ModelImportMappingXmlSchemaRef;
import com.dravivo.integration.model.xmlschemas.ModelXmlSchema;
import com.dravivo.integration.model.xmlschemas.ModelXmlSchemaContents;
import com.dravivo.integration.xmlimporter.LimitSAXException;
import com.dravivo.integration.xmlimporter.SchemaLocationResolver;
import com.dravivo.integration.xmlimporter.XMLStreamingHandler;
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
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XmlObjectImporter {
    public static final String LOGGER_NAME = "XmlImporter";

    /**
     * Property name which identifies the schemasource on the XmlReader
     */
    private static final String SCHEMA_SOURCE_PROPERTY = "http://java.sun.com/xml/jaxp/properties/schemaSource";
    /**
     * JAXP property names that select W3C XML Schema validation and its schema source. doImport
     * also reads the source back to find the temporary file.
     */
    private static final String SCHEMA_LANGUAGE_PROPERTY = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
    private static final String XML_SCHEMA_LANGUAGE = "http://www.w3.org/2001/XMLSchema";

    private final IContext context;
    private final LocalComponent component;
    private final ILogNode logger;
    private final Integration integration;

    /**
     * @param integration provides the import mappings and xml schemas
     * @param component the component used for logging, objects and configuration
     * @param context
     */
    public XmlObjectImporter(Integration integration , LocalComponent component,	IContext context) {
        this.integration = integration;
        this.component = component;
        this.context = context;
        this.logger = component.core().getLogger(LOGGER_NAME);
    }

    /**
     * Builds its own reader for the mapping, with schema validation when isValidating holds.
     */
    public Object importFromStream(InputStream xmlStream, String mappingName, IDravivoObject parameter, boolean failOnEmpty, int limit, boolean disableEventhandlers) {
        return doImport(null, xmlStream, mappingName, parameter, failOnEmpty, limit, disableEventhandlers);
    }

    /**
     * Uses the reader and input already held by source. createXmlReader is not called, so no
     * schema file is written.
     */
    public Object importFromSource(SAXSource source, String mappingName, IDravivoObject parameter, boolean failOnEmpty, int limit, boolean disableEventhandlers) {
        return doImport(source, null, mappingName, parameter, failOnEmpty, limit, disableEventhandlers);
    }

    private Object doImport(SAXSource source, InputStream xmlStream, String mappingName, IDravivoObject parameter, boolean failOnEmpty, int limit, boolean disableEventhandlers) {
        this.logger.debug("Initializing xml importer for mapping '" + mappingName + "'");
        XMLReader reader = null;
        ModelImportMapping mapping = getMapping(mappingName);
        // Computed from the mapping even when a source is given, since both the handler and the
        // finally block use it.
        boolean validationSchema = isValidating(mapping);

        XMLStreamingHandler handler = null;
        boolean transactionStarted = false;
        boolean imported = false;
        try {
            InputSource input;
            if (source != null) {
                reader = source.getXMLReader();
                input = source.getInputSource();
            } else {
                reader = createXmlReader(mapping);
                input = new InputSource(xmlStream);
            }

            handler = new XMLStreamingHandler(this.component, this.context, mapping, parameter, validationSchema, failOnEmpty, limit, disableEventhandlers);
            reader.setContentHandler(handler);

            // The parse runs inside a transaction. The finally block ends it when parsing succeeds
            // or stops at the limit, and rolls it back when it fails.
            this.context.startTransaction();
            transactionStarted = true;
            reader.parse(input);

            // imported decides in finally whether the transaction is ended or rolled back. It is
            // set only on the paths that return a result.
            imported = true;
            return handler.getResult();
        } catch (LimitSAXException e) {
            imported = true;
            return handler != null ? handler.getResult() : null;
        } catch (ValidationException e) {
            throw new DravivoRuntimeException("Error validating xml against xsd", e);
        } catch (SAXException e) {
            // The limit exception can arrive wrapped, so the whole cause chain is searched before
            // this is treated as a failure.
            Throwable cause = e;
            while ((cause = cause.getCause()) != null) {
                if (cause instanceof LimitSAXException) {
                    imported = true;
                    return handler != null ? handler.getResult() : null;
                }
            }
            // Always throws; the return null at the end of the method only completes its paths.
            throwSaxCause(e);
        } catch (Exception e) {
            throw new DravivoRuntimeException(e);
        } finally {
            if (transactionStarted) {
                if (imported)
                    this.context.endTransaction();
                else
                    this.context.rollbackTransAction();
            }
            // The schema source property holds the File that createXmlReader wrote. A failure to
            // read or delete it is only logged, so it cannot hide the import's outcome.
            if (validationSchema && reader != null) {
                try {
                    File tempFile = (File)(reader.getProperty(SCHEMA_SOURCE_PROPERTY));
                    if (tempFile != null)
                        tempFile.delete();
                } catch (Exception e) {
                    this.logger.warn("Deleting temporary xsd file for mapping'" + mappingName + "' failed", e);
                }
            }
            this.logger.debug("Finished importing xml for mapping '" + mappingName + "'");
        }
        return null;
    }

    /**
     * Returns the contents of the first schema entry, or an empty string when the mapping has no
     * XML schema reference or the schema name is unknown.
     */
    private String getSchemaContents(ModelImportMapping mapping) {
        List<ModelXmlSchemaContents> qualifiedNameTycoonFiles = getSchemaContentsList(mapping);
        if (qualifiedNameTycoonFiles != null) {
            ModelXmlSchemaContents schema = qualifiedNameTycoonFiles.get(0);
            return schema.getContents();
        } else
            return "";
    }
    /**
     * Returns null unless the mapping refers to an XML schema by name and the Integration holds a
     * schema under that name.
     */
    private List<ModelXmlSchemaContents> getSchemaContentsList(ModelImportMapping mapping) {
        ModelImportMappingSchemaRef schemaRef = mapping.getSchemaRef();
        if (schemaRef instanceof ModelImportMappingXmlSchemaRef) {
            String xmlSchemaName = ((ModelImportMappingXmlSchemaRef) schemaRef).getXmlSchema();
            ModelXmlSchema schema = (ModelXmlSchema) this.integration.getXmlSchemas().get(xmlSchemaName);
            if (schema == null)
                return null;
            else
                return schema.getSchemaContentss();
        } else
            return null;
    }

    /**
     * Returns a namespace-aware Xerces reader that validates only when isValidating holds.
     */
    private XMLReader createXmlReader(ModelImportMapping importMapping) throws Exception {
        String schemaContents = getSchemaContents(importMapping);
        boolean isValidating = isValidating(importMapping);

        SAXParserFactory f = new SAXParserFactoryImpl();
        // External entities, external DTD loading and DOCTYPE declarations are switched off, so a
        // document that contains a DOCTYPE fails to parse. Namespace prefixes are reported to the
        // handler.
        f.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
        f.setFeature("http://xml.org/sax/features/external-general-entities", false);
        f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        f.setNamespaceAware(true);
        f.setValidating(isValidating);
        SAXParser parser = f.newSAXParser();

        // Validation takes the schema as a file, so it is written to the configured temp path. The
        // entity resolver receives every schema entry in the mapping's schema.
        if (isValidating) {
            File xsdFile = writeTempSchemaFile(importMapping.getName(), schemaContents);
            parser.setProperty(SCHEMA_LANGUAGE_PROPERTY, XML_SCHEMA_LANGUAGE);
            parser.setProperty(SCHEMA_SOURCE_PROPERTY, xsdFile);
            parser.getXMLReader().setErrorHandler(new XmlImportErrorHandler());
            parser.getXMLReader().setEntityResolver(new SchemaLocationResolver(getSchemaContentsList(importMapping)));
        } else {
            parser.getXMLReader().setErrorHandler(null);
        }
        return parser.getXMLReader();
    }

    /**
     * Validation needs both the mapping's flag and non-empty schema contents, so a set flag with
     * no resolvable schema parses without validation.
     */
    private boolean isValidating(ModelImportMapping importMapping) {
        String schemaContents = getSchemaContents(importMapping);
        return importMapping.getValidateAgainstSchema() && !schemaContents.isEmpty();
    }

    /**
     * The mapping name is used as the file prefix. File.createTempFile needs at least three
     * characters there and otherwise throws IllegalArgumentException, which this catch does not
     * turn into a DravivoRuntimeException. The writer is closed even when writing fails.
     */
    private File writeTempSchemaFile(String name, String schemaContents) {
        File tempFile = null;
        try {
            tempFile = File.createTempFile(name, ".xsd", component.runtime().getConfiguration().getTempPath());
            BufferedWriter out = new BufferedWriter(new FileWriter(tempFile));
            try {
                out.write(schemaContents);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new DravivoRuntimeException("Failed to store XmlSchema file for XmlToDomainMapping '" + name + "'", e);
        }
        return tempFile;
    }

    /**
     * Unwraps the exception a SAXException carries. A DravivoException that endElement wrapped
     * therefore reaches the caller directly inside a DravivoRuntimeException. When nothing is
     * carried, the SAXException itself is wrapped.
     */
    private void throwSaxCause(SAXException e) throws DravivoRuntimeException {
        if (e.getException() != null)
            throw new DravivoRuntimeException(e.getException());
        else
            throw new DravivoRuntimeException(e);
    }

    /**
     * Fails with the name in the message when the Integration has no mapping under that name.
     */
    private ModelImportMapping getMapping(String qualifiedName) {
        Map<String, ModelImportMapping> mappings = this.integration.getXmlToDomainMappings();
        if (!mappings.containsKey(qualifiedName))
            throw new DravivoRuntimeException("No mapping found with name: " + qualifiedName);
        return mappings.get(qualifiedName);
    }

}

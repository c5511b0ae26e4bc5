/*
 * Parses an XML stream with a SAX reader and passes its events to an XmlStreamingHandler, which
 * builds the Dravivo objects returned in a Try. importStream gets a reader from createReader. When
 * validation is requested, createReader writes the mapping's first schema entry to a temporary
 * .xsd file and turns on schema checking. importStream then runs parseXml, with or without a
 * transaction depending on the commit type. parseXml turns parser outcomes into results or import
 * exceptions. Afterwards the temporary schema file is read back from the reader and deleted.
 */
package com.dravivo.integration.importer.xml

import java.io._

import com.dravivo.integration.IntegrationConstants.XmlImportLogNodeName
import com.dravivo.integration.importer.{ImportParameter, ImportParseException, ImportValidationException,
  LimitImportException, StreamImporter}
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.importmappings.ModelImportMapping
import com.dravivo.integration.util.AutoCloseableUtil.using
import com.dravivo.integration.util.ContextUtil._
import com.dravivo.integration.util.ThrowableUtil._
import com.dravivo.integration.util.CastExtensions
import com.dravivo.integration.xml.SchemaLocationResolver
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext
import org.apache.xerces.jaxp.SAXParserFactoryImpl
import org.xml.sax._

import javax.xml.XMLConstants
import javax.xml.stream.XMLStreamException
import scala.util.{Failure, Success, Try}

/**
 * The fields are only constants and the logger, and each importStream call builds its own reader
 * and handler, so no parse state is kept on the instance between calls.
 */
class XmlImporter(integration: InternalIntegration, context: IContext)
  extends StreamImporter {
  private val JAXP_SCHEMA_SOURCE: String = "http://java.sun.com/xml/jaxp/properties/schemaSource"
  private val JAXP_SCHEMA_LANGUAGE: String = "http://java.sun.com/xml/jaxp/properties/schemaLanguage"
  private val W3C_XML_SCHEMA: String = "http://www.w3.org/2001/XMLSchema"
  private val logger: ILogNode = integration.core.getLogger(XmlImportLogNodeName)

  override def importStream(stream: InputStream, parameter: ImportParameter): Try[List[IDravivoObject]] = {
    /** Used for debugging. */
    if (logger.isDebugEnabled) {
      logger.debug(s"""Initializing xml importer for mapping '${parameter.mapping.getName}'""")
    }

    // When validating, creating the reader already writes the temporary schema file, before any
    // parsing starts.
    val reader = createReader(parameter.mapping, parameter.useValidation)
    val inputSource = new InputSource(stream)
    val handler = new XmlStreamingHandler(integration, context, logger, parameter)

    reader.setContentHandler(handler)

    def parse() = parseXml(handler, reader, inputSource)

    /** Wrap in transaction if auto-commit is enabled. */
    val result = parameter.commitType match {
      // NO runs the parse without a transaction, and every other commit value runs it inside
      // context.withTransaction.
      case com.dravivo.model.microflows.ModelCommitEnum.NO => parse()
      case _ => context.withTransaction(parse())
    }

    /** Delete the temporary file to prevent disk clutter. */
    if (parameter.useValidation) {
      // The schema file is the value set in createReader. If that value does not cast to File,
      // nothing is deleted, and the boolean returned by delete is ignored.
      Try(reader.getProperty(JAXP_SCHEMA_SOURCE)) match {
        case Success(file) =>
          CastExtensions.SafeCast(file).as[File].map(f => f.delete())
        // A failed property read only logs a warning, and the parse result is still returned.
        case Failure(e) =>
          logger.warn(s"""Deleting temporary xsd file for mapping'${parameter.mapping.getName}' failed""", e)
      }
    }

    /** Used for debugging. */
    if (logger.isDebugEnabled) {
      logger.debug(s"""Finished importing xml for mapping '${parameter.mapping.getName}'""")
    }

    result
  }

  /** A helper function that parses the xml and returns the construct Dravivo Objects. */
  private def parseXml(handler: XmlStreamingHandler, reader: XMLReader, inputSource: InputSource): Try[List[IDravivoObject]] = {
    Try {
      reader.parse(inputSource)
    } match {
      // Both successful branches call handler.finish before reading handler.getResults.
      case Success(_) =>
        handler.finish()
        Success(handler.getResults)
      // Reaching an import limit stops the parse through an exception, but it counts as success
      // and returns whatever the handler had built so far.
      case Failure(e) if e.isCausedBy[LimitImportException] =>
        handler.finish()
        Success(handler.getResults)
      // Thrown by ValidatingErrorHandler.error when a validating parse meets a schema violation.
      case Failure(e: XmlValidationException) =>
        Failure(ImportValidationException("The XML is not valid.", Some(e)))
      // When a SAXException wraps an XMLStreamException, the wrapped exception's message is used.
      // Otherwise the SAXException's own message is used, and this includes the SAXParseException
      // rethrown by ValidatingErrorHandler.fatalError.
      case Failure(e: org.xml.sax.SAXException) =>
        e.getException match {
          case ex: XMLStreamException =>
            Failure(ImportParseException(s"The XML could not be parsed, it is probably invalid. ${ex.getMessage}", Some(ex)))
          case _ =>
            Failure(ImportParseException(s"The XML could not be parsed. ${e.getMessage}", Some(e)))
        }
      case Failure(e: IllegalArgumentException) =>
        Failure(ImportParseException(s"The XML could not be parsed. ${e.getMessage}", Some(e)))
      // Any other exception is wrapped in DravivoRuntimeException instead of an import exception.
      case Failure(e: Exception) =>
        Failure(new com.dravivo.systemwideinterfaces.DravivoRuntimeException(e))
    }
  }

  private def createReader(mapping: ModelImportMapping, shouldValidate: Boolean): XMLReader = {
    // Xerces-specific factory so the reader can be configured; external entities and DOCTYPE declarations are disabled.
    val factory = new SAXParserFactoryImpl
    // namespace-prefixes makes the reader also report qualified names and xmlns attributes, not
    // only namespace URIs.
    factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true)
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
    factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
    factory.setNamespaceAware(true)
    // The schema language and source set below make a validating parse check against XSD instead
    // of a DTD.
    factory.setValidating(shouldValidate)
    val saxParser = factory.newSAXParser()

    if (shouldValidate) {
      val xmlSchemaEntries = integration.model.xmlSchemaEntries(mapping.getXmlSchema)
      // Only the first entry is written to disk, and head throws NoSuchElementException if the
      // list is empty. The whole list goes to SchemaLocationResolver.
      val xmlSchemaString = xmlSchemaEntries.head.getContents
      val xmlSchemaFile = createXmlSchemaFile(mapping.getName, xmlSchemaString)

      saxParser.setProperty(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA)
      // importStream later reads this File back from the reader to delete it.
      saxParser.setProperty(JAXP_SCHEMA_SOURCE, xmlSchemaFile)
      saxParser.getXMLReader.setErrorHandler(new ValidatingErrorHandler(logger))
      saxParser.getXMLReader.setEntityResolver(new SchemaLocationResolver(xmlSchemaEntries))
    } else {
      // Without validation, parser errors are only logged at debug level.
      saxParser.getXMLReader.setErrorHandler(new DebugLoggingErrorHandler(logger))
    }

    saxParser.getXMLReader
  }

  private def createXmlSchemaFile(importMapping: String, xmlSchemaContents: String): File = {
    try {
      // File.createTempFile rejects a prefix shorter than three characters with
      // IllegalArgumentException, so the mapping name is padded to that length first.
      val xmlSchemaFile = File.createTempFile(importMapping.padTo(3, '_'), ".xsd", integration.configuration.getTempPath)
      // using closes both writers, so the BufferedWriter flushes the schema text before the file
      // is returned.
      using(new FileWriter(xmlSchemaFile)) {
        fileWriter =>
          using(new BufferedWriter(fileWriter)) {
            bufferedWriter =>
              bufferedWriter.write(xmlSchemaContents)
          }
      }
      xmlSchemaFile
    } catch {
      // This runs inside createReader, before parseXml's Try, so the exception leaves importStream
      // as a thrown exception and not as a Failure.
      case e: IOException =>
        throw new DravivoRuntimeException(s"""Failed to store XmlSchema file for ImportMapping '$importMapping'""", e)
    }
  }

  /**
   * Used on validating parses, where the first recoverable error aborts the parse.
   */
  private[XmlImporter] class ValidatingErrorHandler(logger: ILogNode) extends ErrorHandler {
    override def error(exception: SAXParseException): Unit = {
      // TODO: log exact location of the error
      logger.error("Error occurred while parsing xml: " + exception.getMessage, exception)
      // Throwing here ends the parse, and parseXml reports it as ImportValidationException.
      throw XmlValidationException(exception.getMessage)
    }

    override def fatalError(exception: SAXParseException): Unit = {
      // TODO: log exact location of the error
      logger.error("Fatal error occurred while parsing xml: " + exception.getMessage, exception)
      // Rethrown unchanged, so parseXml reports it through its SAXException branch as
      // ImportParseException.
      throw exception
    }

    override def warning(exception: SAXParseException): Unit = {
      logger.debug("Warning generated during xml import", exception)
    }
  }

  /**
   * Used when validation is off. Returning normally from error lets the parse continue, so
   * validity errors only show up in the debug log.
   */
  private[XmlImporter] class DebugLoggingErrorHandler(logger: ILogNode) extends ErrorHandler {
    override def error(exception: SAXParseException): Unit = {
      logger.debug("Error occurred while parsing xml: " + exception.getMessage, exception)
    }

    override def fatalError(exception: SAXParseException): Unit = {
      // This only logs, and whether parsing continues after a fatal error is left to the parser.
      logger.debug("Fatal error occurred while parsing xml: " + exception.getMessage, exception)
    }

    override def warning(exception: SAXParseException): Unit = {
      logger.debug("Warning generated during xml import", exception)
    }
  }
}

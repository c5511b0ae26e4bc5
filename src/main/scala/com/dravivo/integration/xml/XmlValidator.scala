/*
 * Validates XML text against XML Schema sources and returns the result as a Try. Each entry point
 * gathers root schema texts and a SchemaLocationResolver over the schema entries, then delegates
 * to the general validate. That method compiles the schemas and parses the document with one
 * shared error handler. The outcome depends only on the last exception the handler recorded.
 */
package com.dravivo.integration.xml

import java.io.StringReader

import com.dravivo.integration.WebserviceException
import com.dravivo.integration.model.xmlschemas.ModelXmlSchemaEntry
import com.dravivo.integration.util.AutoCloseableUtil
import javax.xml.transform.Source
import javax.xml.transform.stream.StreamSource
import javax.xml.validation.SchemaFactory
import org.xml.sax.InputSource

import scala.util.{Failure, Success, Try}

object XmlValidator {

  private def toSource(stringReader: StringReader): Source = new StreamSource(stringReader)

  def validateSoap(soapMessage: String, schemaEntries: Vector[ModelXmlSchemaEntry], rootSchemaEntries: Vector[ModelXmlSchemaEntry]): Try[Unit] = {
    // The built-in known schemas come first, followed by the caller's root schemas; all entries
    // stay reachable through the resolver.
    val schemata = KnownXmlSchemas.schemas.map(_.content) ++ rootSchemaEntries.map(_.getContents)
    validate(soapMessage, schemata.toArray, Some(new SchemaLocationResolver(schemaEntries)))
  }

  def validate(xml: String, xmlSchemaEntries: Vector[ModelXmlSchemaEntry]): Try[Unit] = {
    // Expects at least one entry; only the first is compiled directly, and the others are found
    // through the resolver.
    val schemata = Array(xmlSchemaEntries.head.getContents)
    validate(xml, schemata, Some(new SchemaLocationResolver(xmlSchemaEntries)))
  }

  def validate(xml: String, schemas: Array[String], schemaLocationResolver: Option[SchemaLocationResolver] = None): Try[Unit] = {
    val errorHandler = new SAXParserErrorHandler
    val schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema")
    schemaFactory.setErrorHandler(errorHandler)
    schemaLocationResolver.foreach(schemaFactory.setResourceResolver)
    // The schema readers are closed once parsing finishes, since the parse happens inside this
    // block.
    AutoCloseableUtil.using(schemas.map(new StringReader(_)))(readers => {
      val schema = schemaFactory.newSchema(readers.map(x => toSource(x)))
      val builder = DocumentBuilder(schema)
      builder.setErrorHandler(errorHandler)
      AutoCloseableUtil.using(new StringReader(xml))((input: StringReader) => builder.parse(new InputSource(input)))
    })
    handleException(errorHandler)
  }

  /**
   * Maps a recorded error to a WebserviceException with the "Client" code and keeps the original
   * as its cause; with no recorded error, it returns Success.
   */
  private def handleException(errorHandler: SAXParserErrorHandler): Try[Unit] = {
    errorHandler.getLastException match {
      case Some(ex) =>
        Failure(new WebserviceException("Client", ex.getMessage, ex))

      case None =>
        Success(())
    }
  }
}

/*
 * Builds DOM DocumentBuilders with secure processing on and external general and parameter
 * entities, external DTD loading and XInclude off. The no-argument form otherwise keeps the
 * factory's defaults. The schema form also turns on namespace awareness and attaches the schema,
 * which then validates parsed documents.
 */
package com.dravivo.integration.xml

import javax.xml.parsers
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.validation.Schema
import javax.xml.XMLConstants

object DocumentBuilder {
  def apply(): parsers.DocumentBuilder = {
    val dbFactory: DocumentBuilderFactory = DocumentBuilderFactory.newInstance()
    dbFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
    disableExternalEntities(dbFactory)
    dbFactory.newDocumentBuilder()
  }

  /**
   * Both apply overloads call this before newDocumentBuilder, so each factory gets the same entity
   * hardening.
   */
  private def disableExternalEntities(dbFactory: DocumentBuilderFactory): Unit = {
    dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    dbFactory.setXIncludeAware(false)
  }

  def apply(schema: Schema): parsers.DocumentBuilder = {
    val dbFactory: DocumentBuilderFactory = DocumentBuilderFactory.newInstance()
    dbFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
    // DTD validation stays off, so documents are checked only against the supplied Schema.
    dbFactory.setValidating(false)
    dbFactory.setNamespaceAware(true)
    dbFactory.setSchema(schema)
    disableExternalEntities(dbFactory)
    dbFactory.newDocumentBuilder()
  }
}

/*
 * Carries one schema's text with its optional location and target namespace.
 */
package com.dravivo.integration.xml

case class XmlSchema(location: Option[String], targetNamespace: Option[String], content: String)

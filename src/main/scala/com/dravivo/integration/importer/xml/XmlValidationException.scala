/*
 * Defines an unchecked exception whose single message field becomes the RuntimeException message.
 */
package com.dravivo.integration.importer.xml

case class XmlValidationException(message: String) extends RuntimeException(message)

/*
 * A SAX exception subtype that carries no message or cause of its own.
 */
package com.dravivo.integration.importer

import org.xml.sax.SAXException

class LimitImportException extends SAXException {}

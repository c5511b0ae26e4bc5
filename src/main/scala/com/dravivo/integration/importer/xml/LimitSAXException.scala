/*
 * A SAX exception type with no message or cause, used by the XML importer.
 */
package com.dravivo.integration.importer.xml

class LimitSAXException() extends org.xml.sax.SAXException {

}

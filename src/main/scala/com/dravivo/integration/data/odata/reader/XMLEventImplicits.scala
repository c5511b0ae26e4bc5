/*
 * Adds checks that an XML event is a start or end element whose qualified name equals the given
 * one, namespace URI and local part both compared.
 */
package com.dravivo.integration.data.odata.reader

import javax.xml.namespace.QName
import javax.xml.stream.events.XMLEvent

object XMLEventImplicits {
  implicit class XMLEventExtension(event: XMLEvent) {
    def isStartQName(qName: QName): Boolean =
      event.isStartElement && event.asStartElement.getName.equals(qName)

    def isEndQName(qName: QName): Boolean =
      event.isEndElement && event.asEndElement.getName.equals(qName)
  }
}

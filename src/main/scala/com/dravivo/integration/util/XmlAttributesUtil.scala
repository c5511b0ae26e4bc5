package com.dravivo.integration.util

import com.dravivo.integration.model.QName
import org.xml.sax.Attributes

object XmlAttributesUtil {
  implicit class RichXmlAttributes(val attributes: Attributes) extends AnyVal {
    /**
     * Applies pf to each attribute as its qualified name (prefix:localName) and value.
     */
    def collect[B](pf: PartialFunction[(QName, String), B]): Seq[B] =
      (0 until attributes.getLength).map(i => QName(attributes.getQName(i)) -> attributes.getValue(i)).collect(pf)
  }
}

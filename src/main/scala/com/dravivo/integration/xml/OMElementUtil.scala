/*
 * Adds Option-based variants of three OMElement methods through a value-class implicit. None
 * becomes null on the way in, and a null result becomes None on the way out.
 */
package com.dravivo.integration.xml

import org.apache.axiom.om.OMAttribute
import org.apache.axiom.om.OMElement
import org.apache.axiom.om.OMNamespace

object OMElementUtil {
  /**
   * These names match OMElement's own methods. Scala reaches them only when Options are passed or
   * the defaults are omitted, because the Java signatures take plain values.
   */
  implicit class RichOMElement(val element: OMElement) extends AnyVal {

    // These just add a slightly more Scala-friendly layer on top of OMElement's Java methods.

    def findNamespace(uri: String, prefix: Option[String] = None): Option[OMNamespace] = {
      // Axiom returns null when no matching namespace is in scope, and that null becomes None
      // here.
      Option(element.findNamespace(uri, prefix.orNull))
    }

    def declareNamespace(uri: String, prefix: Option[String] = None): OMNamespace = {
      element.declareNamespace(uri, prefix.orNull)
    }

    def addAttribute(
      localName: String,
      value: String,
      ns: Option[OMNamespace] = None
    ): OMAttribute = {
      element.addAttribute(localName, value, ns.orNull)
    }
  }
}

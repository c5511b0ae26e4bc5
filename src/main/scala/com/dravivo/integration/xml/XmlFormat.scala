package com.dravivo.integration.xml

import javax.xml.namespace.QName

/**
 * Both names live in the schema-instance namespaces and differ in year and local name.
 */
object XmlFormat {

  // Some useful qualified names.
  /**
    * The XML Schema 2001 nil attribute.
    */
  val nil = new QName(XmlNamespaces.XSI_2001_SCHEMA_NAMESPACE, "nil")
  /**
    * The XML Schema 1999 null attribute.
    */
  val nll = new QName(XmlNamespaces.XSI_1999_SCHEMA_NAMESPACE, "null")
}

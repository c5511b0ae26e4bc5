package com.dravivo.integration.xmlexporter

import org.apache.axiom.om._

/**
 * @param uri
 *            namespaceURI
 * @param prefix
 *            namespace prefix
 */
class Namespace(uri: String, prefix: String) extends OMNamespace {

  override def getName(): String = {
    // The name of a namespace is its URI.
    uri
  }

  override def getPrefix(): String = {
    prefix
  }

  override def getNamespaceURI(): String = {
    uri
  }

  /**
   * Compares the namespace URI and prefix, treating nulls as equal to each other.
   */
  override def equals(uri: String, prefix: String): Boolean = {
    // The parameters shadow the fields, so this. is needed to reach the stored values.
    uri == this.uri && prefix == this.prefix
  }
}

/*
 * Builds the qualified XML names an Atom feed reader matches elements and attributes against. Atom
 * elements use the fixed Atom namespace, while count, type, null and properties use the metadata
 * namespace of the chosen OData version.
 */
package com.dravivo.integration.data.odata.reader

import javax.xml.namespace.QName

import com.dravivo.integration.model.rest.ModelODataVersion

case class AtomFormat(namespaces: AtomNamespaces) {
  val content: QName = new QName(namespaces.atom, "content")
  val count: QName = new QName(namespaces.metadata, "count")
  val `type`: QName = new QName(namespaces.metadata, "type")
  val entry: QName = new QName(namespaces.atom, "entry")
  val feed: QName = new QName(namespaces.atom, "feed")
  val link: QName = new QName(namespaces.atom, "link")
  val `null`: QName = new QName(namespaces.metadata, "null")
  val properties: QName = new QName(namespaces.metadata, "properties")
  /**
   * An empty namespace URI makes title, rel and href match only names with no namespace, as
   * unprefixed XML attributes are.
   */
  val title: QName = new QName("", "title")
  val rel: QName = new QName("", "rel")
  val href: QName = new QName("", "href")
}

object AtomFormat {
  /**
   * Callers pass only the version; the namespace set is chosen from it.
   */
  def apply(oDataVersion: ModelODataVersion): AtomFormat = {
    AtomFormat(AtomNamespaces(oDataVersion))
  }
}

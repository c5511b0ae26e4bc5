/*
 * Turns "uri:local" strings into QNames with generated prefixes, and walks Axiom element trees
 * along "|"-separated paths of such names. Prefixes are cached per namespace URI in a static map
 * shared by every caller, so a given URI gets the same prefix in every element this class names.
 */
package com.dravivo.integration.xml;

import com.google.common.collect.Maps;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;

public final class XmlUtil {

  private XmlUtil() {
    // don't instantiate
  }

  /**
   * Grows by one entry per distinct URI and is never cleared.
   */
  private static final Map<String, String> prefixesByQualifiedName = Maps.newConcurrentMap();
  private static final AtomicInteger counter = new AtomicInteger(0);

  public static final QName getQName(String name) {
    // The last colon is used because URIs contain colons themselves: "urn:a:Order" gives URI
    // "urn:a" and local part "Order". A name with no colon gets no namespace.
    int colonIndex = name.lastIndexOf(":");

    if (colonIndex != -1) {
      String uri = name.substring(0, colonIndex);
      String localName = name.substring(colonIndex + 1);

      return new QName(uri, localName, getPrefix(uri));
    } else {
      return new QName(name);
    }
  }

  private static final String getPrefix(String namespaceURI) {
    String prefix = prefixesByQualifiedName.get(namespaceURI);

    if (prefix == null) {
      // The first new URI gets "ns1", the next "ns2", and so on.
      prefix = "ns" + counter.incrementAndGet();
      prefixesByQualifiedName.put(namespaceURI, prefix);
    }

    return prefix;
  }

  public static final OMElement getElementByPath(String path, OMElement root) {
    return getElementByPath(path, root, null);
  }

  /**
   * At each step the first child with the qualified name is taken. The first part may instead name
   * the root itself, so "a|b" on a root named a finds b under it. When a part is missing,
   * optionalFactory creates it; otherwise a child matching the local name alone, without a
   * namespace, is tried, and if that fails too an exception is thrown.
   */
  public static final OMElement getElementByPath(String path, OMElement root, OMFactory optionalFactory) {
    String[] pathParts = path.split("\\|");

    OMElement current = root;
    boolean isFirst = true;

    for (String pathPart: pathParts) {
      QName pathPartQName = getQName(pathPart);
      OMElement child = current.getFirstChildWithName(pathPartQName);

      if (child == null) {
        if (isFirst && current.getQName().equals(pathPartQName)) {
          child = current;
        } else if (optionalFactory != null) {
          child = optionalFactory.createOMElement(pathPartQName, current);
        } else {
          child = current.getFirstChildWithName(new QName(pathPartQName.getLocalPart()));
        }

        if (child == null) {
          throw new DravivoRuntimeException("Could not find element for path part '" + pathPart + "' on path '" + path + "'");
        }
      }

      current = child;
      isFirst = false;
    }

    return current;
  }
}

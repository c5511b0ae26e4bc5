package com.dravivo;

import com.google.common.collect.Maps;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;

public final class QNameUtil {

	private QNameUtil() {
	}

	// String -> String
	private static final Map<String, String>	prefixByNamespace	= Maps.newConcurrentMap();

	private static final AtomicInteger			prefixCounter		= new AtomicInteger(0);

	/**
	 * Parses a qualified name like "namespace:local", split at the last colon
	 *
	 * @param qualifiedName
	 * @return the parsed name, without namespace if there is no colon
	 */
	public static final QName toQName(final String qualifiedName) {

		final int nsEnd = qualifiedName.lastIndexOf(":");
		if (nsEnd != -1) {
			final String namespace = qualifiedName.substring(0, nsEnd);
			final String localPart = qualifiedName.substring(nsEnd + 1);
			return new QName(namespace, localPart, prefixFor(namespace));
		} else {
			return new QName(qualifiedName);
		}

	}

	private static final String prefixFor(final String namespace) {
		return prefixByNamespace.computeIfAbsent(namespace, ns -> "ns" + prefixCounter.incrementAndGet());
	}

	/**
	 * Finds an element by name, but doesn't create one if it's not present
	 *
	 * @return The located element; throws if none is found
	 */
	public static final OMElement findElement(final String mxPropertyName, final OMElement currentElem) {
		return findOrCreateElement(mxPropertyName, currentElem, null);
	}

	/**
	 * Splits a path like "ns1:core|ns2:Metadata|ns2:foo" into names and
	 * find/creates the startElem based on those names.
	 */
	public static final OMElement findOrCreateElement(final String path, final OMElement startElem, final OMFactory factory) {

		OMElement currentElem = startElem;
		boolean firstTime = true;

		// Example: "ns1:core|ns2:Metadata" is looked up as the child "core", then its child
		// "Metadata".
		for (final String name : path.split("\\|")) {
			final QName qname = QNameUtil.toQName(name);

			OMElement parentElem = currentElem.getFirstChildWithName(qname);
			if (parentElem == null) {
				// On the first step, a name equal to the start element itself matches that
				// element, so the path may begin with the root.
				if (!firstTime || !currentElem.getQName().equals(qname)) {
					if (factory != null) {
						parentElem = factory.createOMElement(qname, currentElem);
					} else {
						// Fall back to the child without namespace
						parentElem = currentElem.getFirstChildWithName(new QName(qname.getLocalPart()));
					}
				} else {
					parentElem = currentElem;
				}
				if (parentElem == null) {
					// Only reached without a factory, when neither the qualified name nor the
					// plain local name matches a child.
					throw new DravivoRuntimeException("Could not find element for path part '" + name + "' on path '" + path + "'");
				}
			}

			currentElem = parentElem;
			firstTime = false;
		}
		return currentElem;
	}
}

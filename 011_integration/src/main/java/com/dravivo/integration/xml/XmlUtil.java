/*
 * Static helpers for Axiom element trees: one parses a "namespaceURI:localName" string into a
 * QName with a generated prefix, the other walks or builds a child-element path whose parts are
 * separated by '|'. Generated prefixes live in a process-wide concurrent map shared by all
 * callers.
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
	private XmlUtil() {}
	
	private static final Map<String, String> prefixesByQualifiedName = Maps.newConcurrentMap();

	private static final AtomicInteger counter = new AtomicInteger(0);
	
	public static final QName getQName(String name) {
		int pos = name.lastIndexOf(":");
		String namespaceURI = "";
		String localPart = name;

		if (pos != -1) { // return namespace and name
			namespaceURI = name.substring(0, pos);
			localPart = name.substring(pos + 1);
			return new QName(namespaceURI, localPart, getPrefix(namespaceURI));
		}
		return new QName(localPart);
	}
	
	private static final String getPrefix(String namespaceURI) {
		String prefix = prefixesByQualifiedName.get(namespaceURI);
		
		if (prefix == null) {
			// Each URI not seen before gets the next counter value, for example ns1 and then ns2,
			// and later lookups reuse it.
			prefix = "ns" + counter.incrementAndGet();
			prefixesByQualifiedName.put(namespaceURI, prefix);
		}
		
		return prefix;
	}
	
	public static final OMElement addAndGetElementByPath(String elementPath, OMElement element) {
		return addAndGetElementByPath(elementPath, element, null);
	}
	
	public static final OMElement addAndGetElementByPath(String elementPath, OMElement element, OMFactory factory) {
		String[] parts = elementPath.split("\\|");
		
		boolean isInitialPart = true;
		for (String part : parts) {
			QName partQName = getQName(part);
			OMElement childElement = element.getFirstChildWithName(partQName);
	
			if (childElement == null) {
				// QName equality ignores the prefix, so the generated prefix doesn't affect these
				// matches. Only the first part may name the start element itself, which lets a
				// path such as "Root|Child" begin at the element passed in.
				if (isInitialPart && element.getQName().equals(partQName)) {
					childElement = element;
				}
				else if (factory != null) {
					childElement = factory.createOMElement(partQName, element);
				}
				else {
					// Check for element without namespace:
					childElement = element.getFirstChildWithName(new QName(partQName.getLocalPart()));
				}
				
				if (childElement == null) {
					throw new DravivoRuntimeException("Could not find element for path part '" + part + "' on path '" + elementPath + "'");
				}
			}
	
			element = childElement;
			isInitialPart = false;
		}
		
		return element;
	}
}

/*
 * Turns "namespace:local" strings into QNames and walks pipe-separated paths of such names through
 * an Axiom element tree, optionally creating missing elements. Prefixes live in a static
 * concurrent map, so each namespace keeps one prefix, such as "ns1", across all calls and threads
 * in the JVM.
 */
package com.dravivo;

import com.google.common.collect.Maps;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;

public final class QNameParser
{
	private QNameParser()
	{
		// NOP
	}
	private static final Map<String, String> namespacePrefixes = Maps.newConcurrentMap();
	private static final AtomicInteger prefixCounter = new AtomicInteger(0);

	public static final QName toQName(String nameString)
	{
		// Splits at the last colon, so "urn:a:Order" gives namespace "urn:a" and local part
		// "Order". A name without a colon gets no namespace.
		int i = nameString.lastIndexOf(":");
		String namespace = "";
		String localPart = nameString;
		if (i != -1)
		{
			namespace = nameString.substring(0, i);
			localPart = nameString.substring(i + 1);
			String prefix = getNamespacePrefix(namespace);
			return new QName(namespace, localPart, prefix);
		}

		return new QName(localPart);
	}
	
	private static final String getNamespacePrefix(String namespace)
	{
		// computeIfAbsent bumps the counter only for a namespace not seen before, so the first two
		// distinct namespaces get "ns1" and "ns2".
		return namespacePrefixes.computeIfAbsent(namespace, ns -> "ns" + prefixCounter.incrementAndGet());
	}
	
	public static final OMElement getElementByPath(
			String rawPath, OMElement omElement)
	{
		return getOrCreateElementByPath(rawPath, omElement, null);
	}

	public static final OMElement getOrCreateElementByPath(String rawPath,
			OMElement omElement, OMFactory factory)
	{
		OMElement currentElement = omElement;
		String[] pathElements = rawPath.split("\\|");
		
		boolean startElement = true;
		for (String pathElement : pathElements)
		{
			QName qname = toQName(pathElement);
			OMElement newOmElement = currentElement.getFirstChildWithName(qname);
			if (newOmElement == null)
			{
				// On the first segment the path may name the start element itself, for example
				// "Envelope|Body" starting from an Envelope element. Without a factory, a child
				// matching only the local part is accepted.
				if (startElement && currentElement.getQName().equals(qname))
					newOmElement = currentElement;
				else if (factory != null)
					newOmElement = factory.createOMElement(qname, currentElement);
				else
					newOmElement = currentElement.getFirstChildWithName(new QName(qname.getLocalPart()));
				
				if (newOmElement == null)
					throw new DravivoRuntimeException("Could not find element for path part '" + pathElement + "' on path '" + rawPath + "'");
			}
			currentElement = newOmElement;
			startElement = false;
		}
		return currentElement;
	}
}

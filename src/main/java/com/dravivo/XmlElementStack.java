/*
 * Tracks the chain of open elements during SAX parsing and renders it as a '|'-separated path,
 * lowercased unless case sensitivity is on, for lookups in a replacements map. Each push records
 * xmlns prefixes from the element's attributes, qualifies the element name and type with a
 * namespace, and stacks a scope. When the replacements map has an entry for the new path matching
 * the element's type, '*', or its namespace and local name, the scope's type is dropped. Every
 * push needs a matching pop.
 */
package com.dravivo;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.Attributes;

public class XmlElementStack
{
	private final Stack<ElementScope> scopeStack;  
	private final Map<String, String> replacements;
	private final boolean caseSensitive;
	/**
	 * Prefix-to-URI map filled from xmlns attributes and never cleared, so a prefix keeps the last
	 * URI declared anywhere earlier in the parse.
	 */
	private final Map<String, String> namespaces;
	private static final String SOAP_ENCODING_NAMESPACE = "http://schemas.xmlsoap.org/soap/encoding/";

	public XmlElementStack(Map<String, String> replacements, boolean caseSensitive)
	{
		this.scopeStack = new Stack<ElementScope>();
		this.replacements = replacements;
		this.caseSensitive = caseSensitive;
		this.namespaces = Maps.newHashMap();
	}

	public int depth() 
	{
		return this.scopeStack.size();
	}

	public XmlElementStack push(String prefix, String elementName, String type, String localName, String namespaceUri, Attributes attributes) 
	{
		registerNamespaces(attributes);
		
		if(!StringUtils.isEmpty(prefix))
			elementName = qualify(prefix, elementName);
		
		// Types on elements in the SOAP encoding namespace are discarded. Otherwise a type is
		// qualified with the namespace URI when present, and with the prefix when not.
		if(namespaceUri != null && namespaceUri.equals(SOAP_ENCODING_NAMESPACE)) 
			type = null; // ignore SOAP encoding namespace type attributes
		else if(type != null) 
			if(!StringUtils.isEmpty(namespaceUri))
				type = qualify(namespaceUri, type);
			else if(!StringUtils.isEmpty(prefix))
				type = qualify(prefix, type);
		
		this.scopeStack.push(new ElementScope(elementName, type));

		// The lookup key is built from element names only, so types never affect which replacement
		// applies.
		String replacement = this.replacements.get(currentPath());

		if (replacement != null) 
		{
			// For example, a replacement "urn:x:Foo" splits into namespace "urn:x" and local name
			// "Foo", matching an element in namespace "urn:x" whose local name is Foo.
			int s = replacement.lastIndexOf(':'); //find the replacement ns prefix
			String ns = s != -1 ? replacement.substring(0, s) : null;
			String replacementLocalName = s != -1 ? replacement.substring(s + 1) : null;

			if (replacement.equals(type) || replacement.equals("*") || (ns != null && ns.equals(namespaceUri) && replacementLocalName != null && replacementLocalName.equals(localName))) 
			{
				this.scopeStack.pop();
				this.scopeStack.push(new ElementScope(elementName, null));
			}
		}

		return this;
	}
	
	private void registerNamespaces(Attributes attributes)
	{
		for(int i =0; i < attributes.getLength(); i++)
		{
			String qName = attributes.getQName(i);
			if(qName.startsWith("xmlns:"))
				this.namespaces.put(qName.substring(qName.indexOf(":")+1), attributes.getValue(i));
		}
	}

	/**
	 * A known prefix is swapped for its URI while the colon is kept: with a→urn:a, "a:Item" gives
	 * "urn:a:Item". An unknown prefix, or no prefix at all, gets the given namespace, so "b:Item"
	 * or "Item" with "urn:n" gives "urn:n:Item".
	 */
	private String qualify(String namespaceUri, String qName)
	{
		int localNameSeparator = qName.lastIndexOf(':');
		
		String result; 
		if(localNameSeparator != -1)
		{
			String prefix = qName.substring(0, localNameSeparator);
			if(this.namespaces.containsKey(prefix))
				result = this.namespaces.get(prefix) + qName.substring(localNameSeparator);
			else
				result = namespaceUri + qName.substring(localNameSeparator);
		}
		else
			result = namespaceUri + ':' + qName;
		
		return result;
	}

	/**
	 * Produces the path for the current element, separating the element names by '|'.
	 * 
	 * if path case sensitivity is not enabled the path is produced in lower case. 
	 *
	 * @return the path to the current element using '|' as delimiter
	 */
	private String currentPath() 
	{
		List<String> names = new ArrayList<String>();
		for(ElementScope e : this.scopeStack) 
			names.add(e.name);

		String path = Joiner.on("|").join(names);
		if (!this.caseSensitive) 
			path = path.toLowerCase(Locale.ENGLISH);
		return path;
	}

	/**
	 * Popping an empty stack is ignored.
	 */
	public void pop() 
	{
		if (this.scopeStack.size() > 0) 
			this.scopeStack.pop();
	}

	@Override
	public String toString() 
	{
		// Unlike currentPath, this includes each scope's "^type" suffix.
		String r = Joiner.on("|").join(this.scopeStack);
		if (!this.caseSensitive) 
			r = r.toLowerCase(Locale.ENGLISH);

		return r;
	}

	/**
	 * One open element: its qualified name and its qualified type, or null when there is no type
	 * or a replacement removed it.
	 */
	class ElementScope 
	{
		protected final String name;
		protected final String type;

		public ElementScope(String elementName, String type) 
		{
			this.name = elementName;
			this.type = type;
		}

		@Override
		public String toString() 
		{
			return this.type == null ? this.name: this.name + "^" + this.type;
		}
	}
}

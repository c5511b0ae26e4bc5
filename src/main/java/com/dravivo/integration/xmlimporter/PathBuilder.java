/*
 * Keeps the current XML element path as a stack of segments, each a namespace-qualified name with
 * an optional xsi:type suffix, and renders it as a '|'-joined string such as
 * "urn:a:Order|urn:a:Line^urn:a:LineType". Names are qualified by replacing their prefix with the
 * namespace URI, using the prefixes declared through xmlns attributes. When the base-type map
 * lists a required type for a path and the element's xsi:type satisfies it, the type suffix is
 * dropped so the path matches the plain mapping path. When caseSensitive is false, rendered paths
 * are lowercased.
 */
package com.dravivo.integration.xmlimporter;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.Attributes;

public class PathBuilder
{
	class PathElement {
		protected final String	name;
		protected final String	type;

		public PathElement( String name, String type )
		{
			this.name = name;
			this.type = type;
		}

		public @Override
		String toString()
		{
			// A type, when present, follows a caret, as in "urn:a:Item^urn:a:Book".
			return ( type == null ) ? name : name + "^" + type;
		}
	}

	private final Stack<PathElement> pathElements = new Stack<PathElement>();

	private final Map<String, String> baseTypesByElementPath;

	private final boolean caseSensitive;
	private static final String	SOAP_ENCODING					= "http://schemas.xmlsoap.org/soap/encoding/";

	/**
	 * Prefix-to-URI bindings from every xmlns: attribute seen so far; the map is never cleared, so
	 * a later declaration of the same prefix replaces the earlier one.
	 */
	private final Map<String, String>	namespacePrefixes			= Maps.newHashMap();

	public PathBuilder(Map<String, String> baseTypesByElementPath, boolean caseSensitive) {
		this.baseTypesByElementPath = baseTypesByElementPath;
		this.caseSensitive = caseSensitive;
	}
	
	public int length() {
		return pathElements.size();
	}
	
	public PathBuilder append(String xmlNamespace, String xmlPathPart, String xsiTypeName, String typeDefinitionLocalPart, String typeDefinitionNamespace, Attributes attributes) {
		updateNamespacePrefixes(attributes);
		
		if (!StringUtils.isEmpty(xmlNamespace)) {
			xmlPathPart = correctNamespace(xmlNamespace, xmlPathPart);
		}
		
		// Types from the SOAP encoding namespace are dropped and never appear in the path.
		if ((typeDefinitionNamespace != null) && (typeDefinitionNamespace.equals(SOAP_ENCODING))) {
			xsiTypeName = null;
		}
		else if (xsiTypeName != null) {
			// The type is qualified with its own namespace when that is known, otherwise with the
			// element's namespace.
			if (!StringUtils.isEmpty(typeDefinitionNamespace)) {
				xsiTypeName = correctNamespace(typeDefinitionNamespace, xsiTypeName);
			}
			else if (!StringUtils.isEmpty(xmlNamespace)) {
				xsiTypeName = correctNamespace(xmlNamespace, xsiTypeName);
			}
		}
		
		pathElements.push(new PathElement(xmlPathPart, xsiTypeName));
		
		String requiredTypeDefinitionQName = baseTypesByElementPath.get(getPathWithoutTypes());

		if (requiredTypeDefinitionQName != null) {
			int lastIndex = requiredTypeDefinitionQName.lastIndexOf(':');
			String requiredTypeDefinitionNamespace = (lastIndex != -1) ? requiredTypeDefinitionQName.substring(0, lastIndex) : null;
			String requiredTypeDefinitionName = (lastIndex != -1) ? requiredTypeDefinitionQName.substring(lastIndex + 1) : null;
			
			// The type suffix is removed when the required type equals the qualified xsi:type, is
			// the wildcard "*", or matches the type's namespace and local name separately. The
			// segment is replaced rather than edited because PathElement fields are final.
			if (requiredTypeDefinitionQName.equals(xsiTypeName) || requiredTypeDefinitionQName.equals("*") || (requiredTypeDefinitionNamespace != null && requiredTypeDefinitionNamespace.equals(typeDefinitionNamespace) && requiredTypeDefinitionName != null && requiredTypeDefinitionName.equals(typeDefinitionLocalPart))) {
				pathElements.pop();
				pathElements.push(new PathElement(xmlPathPart, null));
			}
		}		
		
		return this;
	}
	
	private void updateNamespacePrefixes(Attributes attributes) {
		for ( int i = 0; i < attributes.getLength(); i++ )
		{
			String qName = attributes.getQName( i );

			if ( qName.startsWith( "xmlns:" ) )
			{
				String prefix = qName.substring( qName.indexOf( ":" ) + 1 );
				String uri = attributes.getValue( i );

				namespacePrefixes.put( prefix, uri );
			}
		}
	}

	/**
	 * Replaces the prefix with its URI: with p bound to "urn:p", "p:item" becomes "urn:p:item". An
	 * unknown prefix is replaced by the given namespace, and an unprefixed name gets the namespace
	 * prepended, so "item" with "urn:x" becomes "urn:x:item".
	 */
	private String correctNamespace(String namespace, String xmlPathPart) {
		int i = xmlPathPart.lastIndexOf( ':' );

		if ( i != -1 )
		{
			String prefix = xmlPathPart.substring( 0, i );

			if ( namespacePrefixes.containsKey( prefix ) )
			{
				String uri = namespacePrefixes.get( prefix );

				return uri + xmlPathPart.substring( i );
			}

			return namespace + xmlPathPart.substring( i );
		}

		return namespace + ':' + xmlPathPart;
	}

	private String getPathWithoutTypes()
	{
		List<String> items = new ArrayList<String>();

		// Stack iterates from bottom to top, so the root comes first.
		for ( PathElement elem : pathElements )
		{
			items.add( elem.name );
		}

		String result = Joiner.on( "|" ).join( items );

		if ( ! this.caseSensitive )
			result = result.toLowerCase( Locale.ENGLISH );

		return result;
	}

	/**
	 * Pops only when the stack is non-empty, so an end tag for an element that was never pushed
	 * leaves the path unchanged.
	 */
	public void trim() {
		if (pathElements.size() > 0) {
			pathElements.pop();
		}
	}

	@Override
	public String toString() {
		String result = Joiner.on("|").join(pathElements);
		
		if (!this.caseSensitive) {
			result = result.toLowerCase(Locale.ENGLISH);
		}
		
		return result;
	}
}

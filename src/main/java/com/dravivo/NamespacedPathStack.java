/*
 * Tracks the path of open elements while an XML document is read, qualifying element and xsi:type
 * names with namespace URIs and checking each new path against a map from mapped paths to types.
 * The caller pushes on each element start and pops on each end. Prefix declarations seen on any
 * element stay recorded for the rest of the document. toString renders the current path with each
 * unmatched type appended after '^'.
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

/**
 * Path stack that resolves and records the namespaces used in the document.
 * Type information is compared against the mapped paths.
 */
public class NamespacedPathStack {
    private final Stack<PathEntry> entries = new Stack<NamespacedPathStack.PathEntry>();
    private final Map<String, String> pathMappings;
    private final boolean caseSensitive;
    /**
     * Maps a prefix to its URI from every xmlns: declaration seen so far. Entries are never
     * removed when elements close; a later redeclaration overwrites them.
     */
    private final Map<String, String> prefixUris = Maps.newHashMap();
    private static final String soapEncodingUri = "http://schemas.xmlsoap.org/soap/encoding/";

    public NamespacedPathStack(Map<String, String> pathMappings, boolean caseSensitive) {
        this.pathMappings = pathMappings;
        this.caseSensitive = caseSensitive;
    }

    public int depth() {
        return entries.size();
    }

    public NamespacedPathStack pushElement(String namespace, String name, String xsiType, String xsiTypeName, String typeUri, Attributes attributes) {
        recordNamespaceDeclarations(attributes);

        if (!StringUtils.isEmpty(namespace)) {
            name = qualifyName(namespace, name);
        }

        // Types in the SOAP encoding namespace are dropped. Other types are qualified with their
        // own URI, or failing that with the element's namespace.
        if (typeUri != null && typeUri.equals(soapEncodingUri)) {
            xsiType = null; // type information in the SOAP encoding namespace is ignored
        } else {
            if (xsiType != null) {
                if (!StringUtils.isEmpty(typeUri))
                    xsiType = qualifyName(typeUri, xsiType);
                else if (!StringUtils.isEmpty(namespace))
                    xsiType = qualifyName(namespace, xsiType);
            }
        }
        entries.push(new PathEntry(name, xsiType));
        String mapping = pathMappings.get(currentPath());
        if (mapping != null) { // the path is mapped: check whether the mapped type matches this element's type
            int pos = mapping.lastIndexOf(':');
            final String mappedUri = pos != -1 ? mapping.substring(0, pos) : null;
            final String mappedName = pos != -1 ? mapping.substring(pos + 1) : null;
            // A type matches when the mapping equals the qualified type or is '*', or when its URI
            // and local name split at the last ':' equal typeUri and xsiTypeName. Example: mapping
            // 'urn:x:Car' splits into 'urn:x' and 'Car'. A match stores the entry untyped.
            if (mapping.equals(xsiType) || mapping.equals("*") || mappedUri != null && mappedUri.equals(typeUri) && mappedName != null && mappedName.equals(xsiTypeName)) {
                entries.pop();
                entries.push(new PathEntry(name, null)); // matching type: the entry is kept without type information
            }
        }
        return this;
    }

    private void recordNamespaceDeclarations(Attributes attributes) {
        for (int i = 0; i < attributes.getLength(); i++) {
            String attName = attributes.getQName(i);
            if (attName.startsWith("xmlns:")) {
                prefixUris.put(attName.substring(attName.indexOf(":") + 1), attributes.getValue(i));
            }
        }

    }

    /**
     * A prefixed name 'p:local' takes the recorded URI of p, or the given URI when p is unknown,
     * and keeps the ':'. An unprefixed name gets 'uri:' prepended. Example: with p bound to urn:a,
     * 'p:car' becomes 'urn:a:car'.
     */
    private String qualifyName(String uri, String name) {
        int pos = name.lastIndexOf(':');
        if (pos != -1) {
            String prefix = name.substring(0, pos);
            if (prefixUris.containsKey(prefix))
                name = prefixUris.get(prefix) + name.substring(pos);
            else
                name = uri + name.substring(pos);
        }
        else {
            name = uri + ':' + name;
        }
        return name;
    }

    /**
     * Joins names only, without type suffixes, so mapping lookups ignore types. The path is
     * lower-cased with the English locale when matching is case-insensitive.
     */
    private String currentPath() {
        List<String> names = new ArrayList<String>();
        for(PathEntry pathEntry : entries) {
            names.add(pathEntry.name);
        }
        String path = Joiner.on("|").join(names);
        if (!caseSensitive) path = path.toLowerCase(Locale.ENGLISH);
        return path;
    }

    /**
     * Popping an empty stack does nothing.
     */
    public void pop() {
        if (entries.size() > 0)
            entries.pop();
    }

    @Override
    public String toString() {
        String path = Joiner.on("|").join(entries);
        if (!caseSensitive) path = path.toLowerCase(Locale.ENGLISH);
        return path;
    }

    class PathEntry {
        protected final String name;
        protected final String typeName;

        public PathEntry(String name, String typeName) {
            this.name = name;
            this.typeName = typeName;
        }

        @Override
        public String toString() {
            return typeName == null ? name : name + '^' + typeName;
        }
    }
}

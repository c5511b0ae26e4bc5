/*
 * Writes an XML document as a stream of strings appended to an Appendable, keeping open element
 * names on a stack so close() knows which end tag to emit. Calls must follow this order: the
 * constructor (which writes the declaration), header, any addNamespace calls, closeHeader, then
 * nested open/writeText/close calls, with a final close() ending the root element pushed by
 * header. Misuse and write failures are only logged through report() and output continues, so a
 * wrong call order yields malformed XML rather than an exception.
 */
package com.dravivo.integration.xml;

import com.dravivo.core.component.ICore;
import com.dravivo.integration.IntegrationConstants;
import com.dravivo.logging.ILogNode;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public class XmlBuilder {
	Appendable out;
	ILogNode logger;
	Map<String,String> namespacesByPrefix = new HashMap<String,String>();
	/**
	 * Open element names with the innermost on top; header() pushes the root here too, so the last
	 * close() emits its end tag.
	 */
	ArrayDeque<String> tagstack = new ArrayDeque<String>();
	/**
	 * Runs parallel to tagstack and holds, for each open element, whether the last writeText call
	 * on it wrote non-empty text.
	 */
	ArrayDeque<Boolean> wrotetext = new ArrayDeque<Boolean>();
	boolean wroteheader = false;
	/**
	 * True while the start tag of the innermost element still lacks its '>', so close() can emit
	 * '/>' for an empty element.
	 */
	boolean nodestarted = false;

	private final boolean printIndent;
	
	public XmlBuilder(Appendable out,  boolean printIndent, ICore core) {
		this.logger = core.getLogger(IntegrationConstants.XMLLogNodeName());
		this.out = out;
		this.printIndent = printIndent;
		write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
	}

	public XmlBuilder header(String namespace, String localName) {
		if (wroteheader)
			report("Should not build a second header for " + localName);
		write("\n<");
		write(concat(namespace,localName));
		tagstack.push(concat(namespace,localName));
		wrotetext.push(false);
		return this;
	}

	public XmlBuilder addNamespace(String prefix,
			String namespaceUri) {
		if (wroteheader)
			report("Header written, cannot add namespace " + namespaceUri);		
		if (namespacesByPrefix.containsKey(prefix))
			report("Namespace with prefix " + prefix + " already declared");
		namespacesByPrefix.put(prefix, namespaceUri);
		// An empty prefix declares the default namespace: prefix "" gives xmlns="uri", while
		// prefix "s" gives xmlns:s="uri".
		write("\n  xmlns"+ ("".equals(prefix) ? "" : ":") + prefix + "=\"" + namespaceUri + "\"");
		return this;
	}

	public XmlBuilder closeHeader() {
		if (wroteheader)
			report("Cannot close header twice");
		write(">");
		wroteheader = true;
		return this;
	}

	public XmlBuilder open(String namespace, String localName) {
		if (!wrotetext.isEmpty() && wrotetext.peek())
			report("Cannot create a new tag " + localName + " in a tag where already text has been written");
		nodeEnd();
		// Indentation is written before the push, so its depth equals the number of enclosing
		// elements, the root included.
		writeIndent();
		checkNamespace(namespace);
		tagstack.push(concat(namespace,localName));
		wrotetext.push(false);
		nodestarted = true;
		write("<" + concat(namespace,localName));
		return this;
	}

	public XmlBuilder open(String localName) {
		return open("", localName);
	}

	/**
	 * Closes the current open tag 
	 */
	public XmlBuilder close() {
		if (tagstack.isEmpty()) {
			report("There is no node to close");
		} else {			
			String closetag = tagstack.pop();
			// Nothing was written since open(), so the element collapses to a self-closing tag.
			if (nodestarted) {
				write("/>");
			} else {
				// After text, the end tag follows the text directly; otherwise it goes on its own
				// indented line, at the same depth as its start tag because the name was already
				// popped.
				if (!wrotetext.peek()) {
					writeIndent();
				}
				write("</" + closetag + ">");
			}
			wrotetext.pop();
			nodestarted = false;
		}
		return this;
	}

	/**
	 * Must be called inside an open element, since it replaces the top entry of wrotetext; the
	 * text is appended as given.
	 */
	public XmlBuilder writeText(String text) {
		nodeEnd();
		write(text);
		wrotetext.pop();
		wrotetext.push(!"".equals(text));
		return this;
	}

	public XmlBuilder writeKeyValue(String key, String value) {
		return open(key).writeText(value).close();
	}

	
	/**
	 * The argument is a prefix, not a URI, and it must have been declared through addNamespace.
	 */
	private void checkNamespace(String namespace) {
		if (namespace == null || namespace.equals("")) {
			//OK
		} else if (!namespacesByPrefix.containsKey(namespace)) {
			report("Namespace for prefix " + namespace + " not found in header!");
		}
	}

	private void nodeEnd() {
		if (nodestarted) {
			write(">");
			nodestarted = false;
		}
	}

	private void write(String s) {
		try {
			out.append(s);
		} catch(IOException e) {
			report("Cannot write output to the stream: " + s + " error " + e.toString());
		}
	}
	
	private String concat(String namespace, String text) {
		if (namespace == null || "".equals(namespace)) {
			return text;
		} else {
			return namespace + ":" + text;
		}
	}

	private void writeIndent() {
		if (printIndent) {
			write("\n"); 
			for (int i = 0; i < tagstack.size(); i++) {
				write("    ");
			}
		}
	}
	
	/**
	 * Prepends each stack entry, top first, to build a root-first path: with root r and child c
	 * open, context becomes "r/c/".
	 */
	private void report(String msg) {
		String context = ""; 
		for (Object t : tagstack.toArray())
			context = t + "/" + context;
		logger.error("[XmlBuilder] " + msg + " at " + context);
	}
}

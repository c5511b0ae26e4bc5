/*
 * Streaming XML writer that appends text straight to an Appendable and keeps a stack of open
 * element names so closeElement knows which end tag to emit. A start tag stays open (tagOpen)
 * until a child, text or close arrives, which lets attributes and namespace declarations be added;
 * an element closed with nothing inside becomes "/>". Misuse such as a duplicate prefix, an
 * attribute outside a tag or closing with an empty stack is logged through reportError with the
 * current element path rather than thrown, and writing continues. Text and attribute values are
 * written as given, so callers escape them.
 */
package com.dravivo;

import com.dravivo.core.impl.MxRuntimeImpl;
import com.dravivo.logging.ILogNode;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class to help building node responses.
 *
 */
@SuppressWarnings({ "HardCodedStringLiteral", "UseOfSystemOutOrSystemErr" })
public class XmlBuilder
{

	public enum DocType
	{
		XML, XHTML
	}

	// Once true, startRootElement, declareNamespace and closeHeader log errors.
	boolean headerClosed;
	boolean tagOpen;
	Appendable output;
	ILogNode logger;
	Map<String, String> namespaces;

	ArrayDeque<String> openTags;
	// Runs parallel to openTags and records whether non-empty text was written into each open
	// element.
	ArrayDeque<Boolean> textFlags;

	// Prefix used by openElement; empty means unprefixed names.
	String namespace;
	DocType doctype;
	private final boolean prettyPrint;

	public XmlBuilder(Appendable output, DocType doctype, boolean prettyPrint)
	{
		this(output, doctype, false, prettyPrint);
	}

	// Passing headerClosed as true skips the XML or DOCTYPE prolog; the three-argument constructor
	// passes false, so it always writes one.
	public XmlBuilder(Appendable output, DocType doctype, boolean headerClosed, boolean prettyPrint)
	{
		this.headerClosed = false;
		this.tagOpen = false;
		this.namespaces = new HashMap<>();
		this.openTags = new ArrayDeque<>();
		this.textFlags = new ArrayDeque<>();
		this.namespace = "";

		this.logger = MxRuntimeImpl.getInstance().getLogger("XML");

		this.output = output;
		this.doctype = doctype;
		this.prettyPrint = prettyPrint;
		this.headerClosed = headerClosed;

		if (!this.headerClosed)
		{
			switch (doctype)
			{
				case XML:
					write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
					break;
				case XHTML:
					write("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">");
					break;
				default:
					reportError("Unknown doctype: " + doctype);
			}
		}
	}

	/**
	 * Write a root element. Like openTag, but does not use the previous namespace.
	 */
	public XmlBuilder startRootElement(String namespace, String name)
	{
		if (headerClosed)
		{
			reportError("Should not build a second header for " + name);
		}

		// Writes the start tag without setting tagOpen, so the expected sequence is
		// startRootElement, any declareNamespace calls, then closeHeader to write ">".
		write("\n<");
		write(qualifiedName(namespace, name));
		this.openTags.push(qualifiedName(namespace, name));
		this.textFlags.push(false);
		return this;
	}

	// Writes the declaration at the current output position, so it must directly follow a start
	// tag that is still open. Example: ("soap", uri) appends a line-break and `
	// xmlns:soap="uri"`; an empty prefix gives a default xmlns. A duplicate prefix is logged, then
	// overwritten and written again.
	public XmlBuilder declareNamespace(String namespace, String uri)
	{
		if (headerClosed)
			reportError("Header written, cannot add namespace " + uri);

		if (namespaces.containsKey(namespace))
		{
			reportError("Namespace with identifier " + namespace + " already declared");
		}

		namespaces.put(namespace, uri);

		write("\n  xmlns" + ("".equals(namespace) ? "" : ":") + namespace + "=\"" + uri + "\"");

		return this;
	}

	public XmlBuilder closeHeader()
	{
		if (headerClosed)
		{
			reportError("Cannot close header twice");
		}
		write(">");
		headerClosed = true;
		return this;
	}

	public XmlBuilder openTag(String namespace, String element)
	{
		// Mixed content is only rejected for the XML doctype; XHTML may place a child after text.
		if (this.doctype == DocType.XML && !this.textFlags.isEmpty() && this.textFlags.peek())
		{
			reportError("Cannot create a new tag " + element + " in a tag where already text has been written");
		}
		closeStartTag();
		// Indentation is taken before the push, so the new tag is indented by its parent depth.
		indent();
		checkNamespace(namespace);
		this.openTags.push(qualifiedName(namespace, element));
		this.textFlags.push(false);
		this.tagOpen = true;

		write("<" + qualifiedName(namespace, element));
		return this;
	}

	public XmlBuilder openElement(String name)
	{
		return openTag(namespace, name);
	}

	public XmlBuilder closeElement()
	{
		if (this.openTags.isEmpty())
		{
			reportError("There is no node to close");
		}
		else
		{
			String name = this.openTags.pop();
			// tagOpen still set means nothing was written since the start tag, so the element
			// self-closes.
			if (this.tagOpen)
			{
				write("/>");
			}
			else
			{
				// The closing tag is only indented when no text was written, keeping text and end
				// tag on one line.
				if (!this.textFlags.peek())
				{ // no text
					indent();
				}
				write("</" + name + ">");
			}
			this.textFlags.pop();
			this.tagOpen = false;
		}
		return this;
	}

	public XmlBuilder writeAttribute(String key, String val)
	{
		if (!this.tagOpen)
		{
			reportError("Cannot write an attribute when not in a node key/value = " + key + "," + val);
		}
		write(" " + key + "=\"" + val + "\"");
		return this;
	}

	// Later openElement calls use this prefix; an undeclared prefix is logged but still adopted.
	public XmlBuilder useNamespace(String namespace)
	{

		checkNamespace(namespace);
		this.namespace = namespace;
		return this;
	}

	public XmlBuilder writeText(String text)
	{
		closeStartTag();
		write(text);
		// Replaces the top flag; with no open element the pop throws NoSuchElementException. Empty
		// text leaves the flag false.
		this.textFlags.pop();
		this.textFlags.push(!"".equals(text));
		return this;
	}

	public XmlBuilder writeElement(String name, String text)
	{
		return openElement(name).writeText(text).closeElement();
	}

	private void checkNamespace(String namespace)
	{
		if (namespace != null &&
				!namespace.equals("") &&
				!namespaces.containsKey(namespace))
		{
			reportError("Namespace for " + namespace + " not found in header!");
		}
	}

	private void closeStartTag()
	{
		if (this.tagOpen)
		{
			write(">");
			this.tagOpen = false;
		}
	}

	private void write(String s)
	{
		try
		{
			this.output.append(s);
		}
		catch (IOException e)
		{
			reportError("Cannot write output to the stream: " + s + " error " + e.toString());
		}
	}

	public static String qualifiedName(String namespace, String name)
	{
		return (namespace == null || "".equals(namespace)) ? name : namespace + ":" + name;
	}

	private void indent()
	{
		if (this.prettyPrint)
		{
			write("\n");
			// Four spaces per currently open element.
			for (int i = 0; i < this.openTags.size(); i++)
			{
				write("    ");
			}
		}
	}

	void reportError(String error)
	{
		String path = "";
		// toArray lists the stack from most recent to root, and prepending reverses it: with
		// Envelope, Body, Fault open the path grows "Fault/", "Body/Fault/",
		// "Envelope/Body/Fault/".
		for (Object e : this.openTags.toArray())
		{
			path = (String) e + "/" + path;
		}
		this.logger.error("[XmlBuilder] " + error + " at " + path);
	}

	public XmlBuilder writeRaw(String raw)
	{
		write(raw);
		return this;
	}

	// Closes remaining elements innermost first until the stack is empty.
	public void closeAll()
	{
		while (!this.openTags.isEmpty())
		{
			closeElement();
		}
	}
}

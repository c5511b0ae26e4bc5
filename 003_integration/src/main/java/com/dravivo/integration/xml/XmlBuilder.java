/*
 * Streams XML or XHTML text to an Appendable through chained calls, and the constructor writes the
 * prolog unless told a header already exists. tagstack holds the qualified names of open elements,
 * and wrotetext holds a matching flag per element that records whether non-empty text was written.
 * nodestarted marks a start tag still waiting for its ">". Callers open the root with header,
 * optionally call addNamespace, then closeHeader, and then nest open, writeAttribute, writeText
 * and close. Rule violations are logged through report instead of thrown, and output continues.
 */
package com.dravivo.integration.xml;

import com.dravivo.core.component.ICore;
import com.dravivo.integration.IntegrationConstants;
import com.dravivo.logging.ILogNode;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public class XmlBuilder
{
	public static enum DocumentType { XML, XHTML }; 

	boolean wroteheader = false;
	/**
	 * True from open until the next nodeEnd or close; while it is set, attributes can still be
	 * appended to the start tag.
	 */
	boolean nodestarted = false;

	Appendable out;
	ILogNode logger;

	/**
	 * Keyed by alias, so the prefix later passed to open or withNamespace must be an alias
	 * declared here.
	 */
	Map<String, String> namespaces = new HashMap<String, String> ();

	/**
	 * Pushed and popped in step with wrotetext, so both deques always have the same depth.
	 */
	ArrayDeque<String> tagstack = new ArrayDeque<String>();
	ArrayDeque<Boolean> wrotetext = new ArrayDeque<Boolean>();
	
	/**
	 * Prefix used by open(nodename); the empty string means unprefixed.
	 */
	String currentNamespace = "";
	DocumentType doctype;
	private final boolean printIndent;
	
    public XmlBuilder(Appendable out, DocumentType type, boolean printIndent, final ICore core)
    {
    	this(out, type, false, printIndent, core);
    }

	public XmlBuilder(Appendable out, DocumentType type, boolean wroteheader, boolean printIndent, final ICore core)
	{
		logger = core.getLogger(IntegrationConstants.XMLLogNodeName());
		
		this.out = out;
		this.doctype = type;
		this.printIndent = printIndent;
		this.wroteheader = wroteheader;
		
		// Nothing ends the prolog with a newline; header supplies the leading "\n".
		if (!wroteheader)
			switch (type)
			{
			case XML: {
				write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
				break;
			}
			case XHTML: {
				write("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">");
				break;
			}
			default:
				report ("Unknown doctype: " + type);
			}
	}
	
	/**
	 * Leaves the root start tag unterminated so that addNamespace can append xmlns attributes;
	 * closeHeader must follow. nodestarted is not set, so writeAttribute here is reported.
	 */
	public XmlBuilder header(String namespace,String name)
	{
		if (wroteheader)
			report ("Should not build a second header for "+name);

		write("\n<");
		write(concat(namespace,name));
		tagstack.push(concat(namespace,name));
		wrotetext.push(false);
		return this;
	}

	public XmlBuilder addNamespace(String alias, String namespace)
	{
		if (wroteheader)
			report("Header written, cannot add namespace "+namespace);
		if (namespaces.containsKey(alias))
			report ("Namespace with identifier "+alias+" already declared");
		namespaces.put(alias,namespace);
		// An empty alias declares the default namespace: ("", "urn:x") gives xmlns="urn:x", while
		// ("a", "urn:x") gives xmlns:a="urn:x".
		write("\n  xmlns" + (!"".equals(alias) ? ":" : "") + alias + "=\""+namespace+"\"");
		return this;
	}
	
	public XmlBuilder closeHeader()
	{
		if (wroteheader)
			report("Cannot close header twice");
		write(">");
		wroteheader = true;
		return this;		
	}
	
	public XmlBuilder open(String namespace, String nodename)
	{
		// Tests the parent's flag; in XML mode mixed content is reported, but the tag is still
		// written.
		if (doctype == DocumentType.XML && (!wrotetext.isEmpty()) && wrotetext.peek().booleanValue())
			report("Cannot create a new tag " + nodename + " in a tag where already text has been written");

		// Finishes a parent start tag that is still open before its child starts. Indenting before
		// the push makes the depth equal to the number of ancestors.
		nodeEnd();
		writeIndent();
		checkNamespace(namespace);
		tagstack.push(concat(namespace,nodename));
		wrotetext.push(false);
		nodestarted = true;
		write("<" + concat(namespace,nodename));
		return this;
	}

	public XmlBuilder open(String nodename)
	{
		return open(currentNamespace, nodename);
	}

	public XmlBuilder close()
	{
		if (tagstack.isEmpty())
			report("There is no node to close");
		else
		{
			String tag = tagstack.pop();
			// A start tag that is still open had no child and no text, so open("a").close() yields
			// "<a/>".
			if (nodestarted)
				write("/>");
			else
			{
				// After text the end tag stays on the same line, so writeKeyValue gives
				// "<id>7</id>".
				if (!wrotetext.peek().booleanValue())
				    writeIndent();
				write("</"+tag+">");
			}
			wrotetext.pop();
			nodestarted = false;
		}
		return this;
	}

	public XmlBuilder writeAttribute(String key, String value)
	{
		if (!this.nodestarted)
			report("Cannot write an attribute when not in a node key/value = " + key + ","+ value);
		write(" "+key+"=\""+escape(value)+"\"");
		return this;
	}

	public XmlBuilder withNamespace(String namespace)
	{
		checkNamespace(namespace);
		this.currentNamespace = namespace;
		return this;
	}

	/**
	 * Needs an open element, because the top flag is popped and replaced; empty text leaves the
	 * flag false, so close still indents.
	 */
	public XmlBuilder writeText(String text)
	{
		nodeEnd();
		write (escape(text));
		wrotetext.pop();
		wrotetext.push(!"".equals(text));
		return this;
	}

	public XmlBuilder writeKeyValue(String key, String value)
	{
		this.open(key);
		this.writeText(value);
		return this.close();
	}

	private void checkNamespace(String namespace)
	{
		if (namespace == null || namespace.equals(""))
			return;
		else if (!namespaces.containsKey(namespace))
			report("Namespace for " + namespace + " not found in header!");
	}

	
	/**
	 * "&" is replaced first so that the entities added by later replacements are not escaped
	 * again. Null is returned as is, and Appendable.append then writes "null".
	 */
	private static String escape(String s)
	{
		if (s == null)
			return s;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private void nodeEnd()
	{
		if (this.nodestarted)
		{
			this.write(">");
			this.nodestarted = false;
		}
	}
	
	/**
	 * An IOException is only logged, and the calling method carries on.
	 */
	private void write(String s)
	{
		try 
		{
			out.append(s);
		} catch (IOException e) {
			report ("Cannot write output to the stream: "+s+" error " + e.toString());
		}
	}

	
	public static String concat(String namespace, String name)
	{
		if (namespace == null || "".equals(namespace))
			return  name;
		else 
			return namespace+":"+name;
	}
	
	private void writeIndent()
	{
		if ( printIndent )
		{
			this.write("\n");
			for (int i = 0; i < tagstack.size(); i++)
				this.write("    ");
		}
	}
	
	/**
	 * toArray lists innermost first and each name is prepended, so tags root then item give
	 * "root/item/".
	 */
	void report(String text)
	{
		String path = "";
		for (Object o : tagstack.toArray())
			path = (String) o + "/" + path;
		
		logger.error("[XmlBuilder] " +text+" at "+path);
	}

	/**
	 * Raw, unescaped text; an open start tag is not terminated first.
	 */
	public XmlBuilder appendString(String text)
	{
		this.write(text);
		return this;
	}

	public void forceCloseAll()
	{
		while (!tagstack.isEmpty())
			this.close();
	}

}

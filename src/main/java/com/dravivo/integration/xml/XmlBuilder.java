/*
 * Writes an XML document as a stream of strings to an Appendable. The constructor emits the XML
 * declaration. Calls must then go in order: header opens the root tag, addNamespace adds xmlns
 * attributes to it, and closeHeader ends that start tag. After that, open, writeText and close
 * build nested elements. Two parallel stacks track the open tag names and whether each tag holds
 * text. Misuse is only logged through report, with the current tag path, and output continues.
 */
package com.dravivo.integration.xml;

import com.dravivo.core.ICore;
import com.dravivo.integration.IntegrationConstants;
import com.dravivo.logging.ILogNode;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public class XmlBuilder {
	boolean wroteheader = false;
	/**
	 * True while a start tag still lacks its '>', so close can emit "/>" instead of a separate end
	 * tag.
	 */
	boolean nodestarted = false;
	Appendable out;
	ILogNode logger;
	Map<String,String> namespacesByPrefix = new HashMap<String,String>();

	ArrayDeque<String> tagstack = new ArrayDeque<String>();
	/**
	 * Holds one flag per entry in tagstack, true once the tag's last writeText was non-empty.
	 */
	ArrayDeque<Boolean> wrotetext = new ArrayDeque<Boolean>();
	private final boolean printIndent;
	
	public XmlBuilder(Appendable out,boolean printIndent, ICore core) {
		this.logger = core.getLogger(IntegrationConstants.XmlPublishLogNodeName());
		this.out = out;
		this.printIndent = printIndent;
		
		write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
	}
	
	public XmlBuilder header(String prefix, String name)
	{
		if (wroteheader)
			report("Should not build a second header for "+name);
		
		write("\n<");
		write(concat(prefix, name));
		// The root goes on the stack so close() can end it and indentation counts it as one level.
		tagstack.push(concat(prefix, name));
		wrotetext.push(false);
		
		return this;
	}
	
	public XmlBuilder addNamespace(String prefix, String uri)
	{
		if(wroteheader)
			report("Header written, cannot add namespace "+uri);
		if(namespacesByPrefix.containsKey(prefix))
			report("Namespace with prefix "+prefix+" already declared");
		namespacesByPrefix.put(prefix, uri);
		// An empty prefix declares the default namespace as xmlns="uri".
		write("\n  xmlns"+("".equals(prefix)?"":":")+prefix+"=\""+escape(uri)+"\"");
		return this;
	}
	
	public XmlBuilder closeHeader()
	{
		if(wroteheader)
			report("Cannot close header twice");
		
		write(">");
		wroteheader = true;
		
		return this;
	}
	
	public XmlBuilder open(String prefix, String name)
	{
		if(!wrotetext.isEmpty() && wrotetext.peek().booleanValue())
			report("Cannot create a new tag "+name+" in a tag where already text has been written");
		nodeEnd();
		
		// Depth is the stack size before the push, so a child directly under the root gets four
		// spaces.
		writeIndent();
		
		checkNamespace(prefix);
		tagstack.push(concat(prefix, name));
		wrotetext.push(false);
		nodestarted = true;
		write("<"+concat(prefix, name));
		return this;
	}
	
	public XmlBuilder open(String name)
	{
		return open("",name);
	}
	
	public XmlBuilder close()
	{
		if(tagstack.isEmpty())
		{
			report("There is no node to close");
		}
		else
		{
			String tagName = tagstack.pop();
			
			if(nodestarted)
			{
				write("/>");
			}
			else 
			{
				// peek still sees the closing tag's own flag, because it is popped only
				// afterwards. A tag holding text keeps its end tag on the same line.
				if(!wrotetext.peek().booleanValue())
					writeIndent();
				write("</"+tagName+">");
			}
			wrotetext.pop();
			nodestarted =false;
			 
		}
		
		return this;
	}
	
	public XmlBuilder writeText(String text)
	{
		if(text == null)
			text = "";
		nodeEnd();
		write(escape(text));
		// Needs an open tag, since pop on an empty deque throws. The top flag is replaced, so a
		// later "" resets it to false.
		wrotetext.pop();
		wrotetext.push(!"".equals(text));
		return this;
	}
	
	public XmlBuilder writeKeyValue(String name, String value) 
	{
		// For example, ("id","7") yields <id>7</id>.
		return open(name).writeText(value).close();
	}

	private void checkNamespace(String prefix)
	{
		if(prefix != null && !prefix.equals("") && !namespacesByPrefix.containsKey(prefix))
			report("Namespace for prefix "+prefix +" not found in header!");
	}
	
	private void nodeEnd()
	{
		if(nodestarted)
			write(">");
		nodestarted = false;
	}
	
	private void write(String text)
	{
		try {
			out.append(text);
		} catch(IOException e) {
			report("Cannot write output to the stream: "+text+" error " +e.toString());
		}
	}
	
	private static String escape(String text)
	{
		if(text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length());
		for(int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch(c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private String concat(String prefix,String name)
	{
		if(prefix != null && !"".equals(prefix))
			return prefix+":"+name;
		else 
			return name;
	}
	
	private void writeIndent()
	{
		if(!printIndent)
			return;
		write("\n");
		for(int i=0; i < tagstack.size(); i++)
			write("    ");
	}
	
	private void report(String message)
	{
		String path = "";
		for(Object o : tagstack.toArray())
			path = ((String)o)+"/"+path;
		logger.error("[XmlBuilder] "+message+" at "+path);
	}
}

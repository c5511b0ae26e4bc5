package com.dravivo;

import com.dravivo.core.ICore;
import com.dravivo.integration.IntegrationConstants;
import com.dravivo.logging.ILogNode;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Streaming writer that writes XML directly to an Appendable. Misuse is logged as an error and
 * writing continues, so bad calls can produce malformed XML.
 */
public class XmlWriter {
	public static enum DocType { XML, XHTML }

	/**
	 * When false, closeHeader has not been called yet and namespaces may still be declared.
	 */
	boolean headerWritten = false;
	/**
	 * True while the current start tag is still open and can take attributes.
	 */
	boolean tagOpen = false;
	Appendable output;
	ILogNode logger;
	Map<String, String> namespaces = new HashMap<String, String>();
	ArrayDeque<String> nodeStack = new ArrayDeque<String>();
	/**
	 * Parallel to nodeStack: whether each open element already holds non-empty text.
	 */
	ArrayDeque<Boolean> textStack = new ArrayDeque<Boolean>();
	String defaultPrefix = "";
	DocType docType;
	private final boolean indent;

	public XmlWriter(final Appendable output, final DocType docType, final boolean indent, final ICore core)
	{
		this(output, docType, false, indent, core);
	}

	public XmlWriter(final Appendable output, final DocType docType, final boolean headerWritten, final boolean indent, final ICore core)
	{
		this.logger = core.getLogger(IntegrationConstants.XmlPublishLogNodeName());
		this.output = output;
		this.docType = docType;
		this.indent = indent;
		this.headerWritten = headerWritten;
		if (!this.headerWritten){
			switch(docType){

			case XML:
				write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
				break;
			case XHTML:
				write("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">");
				break;
			default:
				logError("Unknown doctype: " + docType);
			}
		}
	}

	/**
	 * call this method one time at the beginning of a document.
	 * This writes the starting tag. After this attributes can be added. To end the header tag call close header
	 */
	public XmlWriter startHeader(final String prefix, final String tag)
	{
		if (this.headerWritten){
			logError("Should not build a second header for " + tag);
		}
		// The header element is pushed on the stack like any element, so endElement or endAll
		// closes it.
		write("\n<");
		write(qualifiedName(prefix, tag));
		this.nodeStack.push(qualifiedName(prefix, tag));
		this.textStack.push(false);
		return this;
	}

	/**
	 * Adds a namespace declaration (xmlns or xmlns:prefix)
	 */
	public XmlWriter declareNamespace(final String prefix, final String namespaceUrl)
	{
		if (this.headerWritten){
			logError("Header written, cannot add namespace " + namespaceUrl);
		}
		// A duplicate prefix is logged and then overwrites the previous URL.
		if (this.namespaces.containsKey(prefix)){
			logError("Namespace with identifier " + prefix + " already declared");
		}
		this.namespaces.put(prefix, namespaceUrl);
		write("\n  xmlns" + (("".equals(prefix))? "" : ":") + prefix + "=\""+ namespaceUrl +"\"");
		return this;
	}

	/**
	 * Closes the header, this will write the closing tag and it will be impossible to write attributes or name space definitions
	 */
	public XmlWriter closeHeader()
	{
		if (this.headerWritten){
			logError("Cannot close header twice");
		}
		write(">");
		this.headerWritten = true;
		return this;
	}

	/**
	 * Starts a new xml element after the header has been written
	 */
	public XmlWriter startElement(final String prefix, final String tag)
	{
		// Mixed content is rejected only for XML; XHTML may mix text and child elements.
		if (this.docType == DocType.XML && !this.textStack.isEmpty() && this.textStack.peek()){
			logError("Cannot create a new tag " + tag + " in a tag where already text has been written");
		}
		closeStartTag();
		writeIndent();
		checkPrefix(prefix);
		this.nodeStack.push(qualifiedName(prefix, tag));
		this.textStack.push(false);
		this.tagOpen = true;
		write("<" + qualifiedName(prefix, tag));
		return this;
	}

	public XmlWriter startDefaultElement(final String tag)
	{
		return startElement(this.defaultPrefix, tag);
	}

	/**
	 * Ends the current xml element and writes the closing tag.
	 */
	public XmlWriter endElement(){
		if (this.nodeStack.isEmpty()) {
			logError("There is no node to close");
		}
		else{
			final String tag = this.nodeStack.pop();
			// An element with no content is closed as a self-closing tag.
			if (this.tagOpen){
				write("/>");
			}else{
				if (!this.textStack.peek()){ //only indent for noncontent tags
					writeIndent();
				}
				write("</" + tag + ">");
			}
			this.textStack.pop();
			this.tagOpen = false;
		}
		return this;
	}

	/**
	 * Writes an attribute for the current tag. This only works when a tag has been started and
	 * no other content has been written.
	 */
	public XmlWriter writeAttribute(final String key, final String value)
	{
		if (!this.tagOpen){
			logError("Cannot write an attribute when not in a node key/value = " + key + "," + value);
		}
		// The value is escaped before it is written.
		write(" " + key + "=\"" + StringEscapeUtils.escapeXml10(value) + "\"");
		return this;
	}

	/**
	 * Sets the default name prefix, to a predefined name space
	 */
	public XmlWriter setDefaultPrefix(final String prefix)
	{
		checkPrefix(prefix);
		this.defaultPrefix = prefix;
		return this;
	}

	/**
	 * Writes a piece of text as content of the most recently opened element.
	 */
	public XmlWriter writeText(final String text)
	{
		// The text is escaped before it is written. Empty text still closes the start tag, so it is written
		// as an open and a close tag, not a self-closing one.
		closeStartTag();
		write(StringEscapeUtils.escapeXml10(text));
		this.textStack.pop();
		this.textStack.push(!"".equals(text));
		return this;
	}

	/**
	 * Does a start default element, followed by writes text and then does an end element.
	 */
	public XmlWriter writeElement(final String tag, final String text)
	{
		// The tag uses the default prefix.
		return startDefaultElement(tag).writeText(text).endElement();
	}

	private void checkPrefix(final String prefix)
	{
		// a non-empty prefix must have been declared
		if (prefix != null && !prefix.equals("") && !this.namespaces.containsKey(prefix)){
			logError("Namespace for " + prefix + " not found in header!");
		}
	}

	private void closeStartTag()
	{
		if (this.tagOpen) {
			write(">");
			this.tagOpen = false;
		}
	}

	private void write(final String text)
	{
		try {
			this.output.append(text);
		} catch (final IOException e) {
			logError("Cannot write output to the stream: " + text + " error " + e.toString());
		}
	}

	public static String qualifiedName(final String prefix, final String tag) {
		return (prefix == null || "".equals(prefix)) ? tag : prefix + ":"  + tag;
	}

	private void writeIndent(){
		if (this.indent){
			write("\n");
			for (int i = 0; i < this.nodeStack.size(); i++){
				write("    ");
			}
		}
	}

	void logError(final String errorMessage) {
		String loc = "";
		// Builds the path from the outermost element inward, e.g. "Envelope/Body/Fault/".
		for (final Object part : this.nodeStack.toArray()) loc = ((String) part) +"/" +loc;
		this.logger.error("[XmlBuilder] " + errorMessage + " at " + loc );
	}

	/**
	 * Writes the text directly into the output, without escaping.
	 */
	public XmlWriter writeRaw(String text)
	{
		write(text);
		return this;
	}


	/**
	 * Closes every open element, including a header element started with startHeader.
	 */
	public void endAll()
	{
		while (!this.nodeStack.isEmpty())
			endElement();
	}
}

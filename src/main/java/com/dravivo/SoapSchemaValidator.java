/*
 * Validates an XML string against a schema given as XML text, together with the SOAP envelope
 * schema, and turns the validation error collected during parsing into a Client fault. The single
 * instance is created when the class initializes and is reached through MODULE$. Checked
 * exceptions from building the schema or parsing are rethrown unchanged through sneakyThrow, not
 * wrapped.
 */
package com.dravivo;

import com.dravivo.integration.WebserviceException;
import com.dravivo.integration.webservices.publish.handling.WebserviceProviderErrorHandler;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public final class SoapSchemaValidator {
	public static SoapSchemaValidator MODULE$;

	/**
	 * Validates an XML document against the given XML schema; the first validation
	 * error is thrown as a client fault.
	 */
	public void validate(final String xmlDocument, final String schemaXml) throws WebserviceException
	{
		// Setup schema
		final SchemaFactory schemaFactory = SchemaFactory.newInstance(XmlNamespaces.xsdNamespace);
		final Schema schema;
		try {
			// The second source is given only by system id, so the envelope schema is read from
			// that namespace URI when the schema is built.
			schema = schemaFactory.newSchema(new Source[] {new StreamSource(new StringReader(schemaXml)), new StreamSource(XmlNamespaces.soapEnvelopeNamespace) });
		} catch (final SAXException e1) {
			throw sneakyThrow(e1);
		}
		final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		documentBuilderFactory.setValidating(false);
		documentBuilderFactory.setNamespaceAware(true);
		// setValidating(false) only turns off DTD validation; the schema set here still validates
		// the document during parse.
		documentBuilderFactory.setSchema(schema);
		try {
			// Do not resolve external entities or DTDs of the document
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			final DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			final WebserviceProviderErrorHandler errorHandler = new WebserviceProviderErrorHandler(StringListFactory.MODULE$.createStringList());
			// Validation errors go to the handler instead of aborting the parse; the exception it
			// kept is checked after parsing.
			documentBuilder.setErrorHandler(errorHandler);

			// Do validation
			documentBuilder.parse(new InputSource(new StringReader(xmlDocument)));

			final SAXParseException error = errorHandler.getException();
			if (error != null) {
				throw new WebserviceException(WebserviceException.clientFaultCode(), error.getMessage(), error);
			}

		} catch (final ParserConfigurationException e) {
			throw sneakyThrow(e);

		} catch (final SAXException e) {
			throw sneakyThrow(e);

		} catch (final IOException e) {
			throw sneakyThrow(e);
		}
	}

	private SoapSchemaValidator() {
		MODULE$ = this;
	}

	static {
		new SoapSchemaValidator();
	}

	// Rethrows a checked exception unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		// The cast is erased, so the original exception is thrown and nothing is ever returned;
		// callers write throw sneakyThrow(e) only to satisfy the compiler.
		throw (T) thrown;
	}
}

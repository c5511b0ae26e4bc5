/*
 * Evaluates a fixed set of named element expressions against a microflow and writes them as XML
 * children under a SOAP body. prepare fills values with one entry per spec, in the specs'
 * iteration order because values is a LinkedHashMap. writeChildren has to come after prepare,
 * since it checks that the counts match. It creates the named container, adds one typed child per
 * attribute entry, then hands each value to writeValue, which applies the spec's required and
 * nillable flags and formats dates by the spec's schema type.
 */
package com.dravivo;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.dravivo.core.util.DataType;
import com.dravivo.integration.WebserviceException;
import com.dravivo.integration.model.xmlschemas.ModelXmlPrimitiveType;
import com.dravivo.languages.expressions.ExpressionException;
import com.dravivo.modules.microflowengine.microflow.Microflow;

import java.util.Date;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPFactory;

public abstract class AbstractComplexMessagePart implements MessagePart
{
	protected final Map<String, ElementSpec> specs;
	protected final String name;
	/**
	 * Reused across calls to prepare; because the keys come from specs, a second prepare
	 * overwrites the same entries instead of adding new ones.
	 */
	protected Map<String, Object> values = Maps.newLinkedHashMap();

	protected final String xsdType;

	public AbstractComplexMessagePart(Map<String, ElementSpec> specs,
			String name, String xsdType) {
		this.specs = specs;
		this.name = name;
		this.xsdType = xsdType;
	}

	@Override
	public void prepare(RequestContext ctx, Microflow m)
			throws WebserviceException
	{
		try {
			for (Map.Entry<String, ElementSpec> entry : specs.entrySet()) {
				values.put(entry.getKey(), entry.getValue().expression
						.evaluate(m.getContext(), m.getScopeVariables()));
			}
		} catch (ExpressionException e) {
			// Any expression failure aborts the whole part, and entries evaluated before it stay
			// in values.
			throw new WebserviceException("Client",
					"Could not evaluate message part", e);
		}
	}

	@Override
	public void write(SOAPFactory factory, OMElement body)
			throws WebserviceException
	{
		// no op in abstract
	}

	protected void writeChildren(SOAPFactory factory, OMElement body,
			String name2, Map<String, Object> values2,
			Map<String, String> attributes) throws WebserviceException
	{
		// With a non-empty specs map this fails with IllegalArgumentException until prepare has
		// run, because values starts empty.
		Preconditions.checkArgument(values2.size() == specs.size(),
				"Request part has not been evaluated yet.");

		// create parent
		OMElement container = factory.createOMElement(
				QNameParser.parseQName(name2), body);
		for (Map.Entry<String, String> entry : attributes.entrySet()) {
			writeTypeAttribute(factory, container, entry.getKey(), entry.getValue());
		}
		for (Map.Entry<String, Object> entry : values2.entrySet()) {
			// Each value element is added under body, as a sibling of the container created above.
			writeValue(factory, body, entry.getKey(), entry.getValue());
		}
	}

	protected void writeTypeAttribute(SOAPFactory factory, OMElement body,
					String name2, String xsdType) {
		// create the typed element
		OMElement container = QNameParser.addChildElement(name2, body,
				factory);
		QName xsdTypeQName = QNameParser.parseQName(xsdType);
		// Reuses a prefix already in scope for the type's namespace; otherwise declares the
		// namespace on the new element with a generated prefix.
		OMNamespace ns = container.findNamespace(xsdTypeQName.getNamespaceURI(), null);
		if (ns != null) {
			xsdTypeQName = new QName(ns.getPrefix(), xsdTypeQName.getLocalPart());
		} else {
			ns = container.declareNamespace(xsdTypeQName.getNamespaceURI(), null);
			xsdTypeQName = new QName(ns.getPrefix(), xsdTypeQName.getLocalPart());
		}
		// Each rebuilt QName carries the prefix in its namespace slot, so the attribute value is
		// written as prefix:localPart.
		container.addAttribute(WebServiceConstants.xsiNamespace.getNamespaceURI() + ":type",
				xsdTypeQName.getNamespaceURI()+ ":" + xsdTypeQName.getLocalPart(), null);
	}

	private void writeValue(SOAPFactory factory, OMElement body, String name,
			Object value) throws WebserviceException {
		// Keys in values come from specs, so every value produced by prepare finds its spec here.
		ElementSpec elementSpec = specs.get(name);

		// A null value that is not required is left out, since the element is optional.
		if (value == null && !elementSpec.required) {
			return; // don't add the xml node, nil="false" is default value
		}
		// create the element
		OMElement e = QNameParser.addChildElement(name, body,
				factory);

		// A required nillable null is written as xsi:nil="true"; a required null that is not
		// nillable is rejected.
		if (value == null) {
			if (elementSpec.nillable) {
				e.addAttribute("nil", "true", factory.createOMNamespace(
						"http://www.w3.org/2001/XMLSchema-instance", "xsi"));
			} else {
				throw new WebserviceException("Client",
						"Calling a webservice with a null parameter is not allowed (" + name + " = null)");
			}

		} else {
			String txt = "";
			ModelXmlPrimitiveType type = elementSpec.type;
			// DATETIME and DATE values must be Date instances: DATETIME is rendered in UTC with
			// milliseconds and a literal Z, DATE as year-month-day in UTC, and every other type
			// goes through String.valueOf.
			if (type == ModelXmlPrimitiveType.DATETIME) {
				txt = DataType.convertDate((Date) value,
						"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "UTC");
			} else if (type == ModelXmlPrimitiveType.DATE) {
				txt = DataType.convertDate((Date) value,
						"yyyy-MM-dd", "UTC");
			} else {
				txt = String.valueOf(value);
			}
			e.setText(txt);
		}
	}

	public String getName() {
		return name;
	}
}

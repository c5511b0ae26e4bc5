/*
 * Converts raw XML values into typed member values for the importer. ObjectHandler calls
 * parseValueFromString for attributes, in-memory key matching and microflow arguments, and calls
 * getXPathValue for the key values of its database queries.
 */
package com.dravivo.integration.xmlimporter.handlers;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.util.DataType;
import com.dravivo.systemwideinterfaces.core.IDataType;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.Date;

import org.apache.xmlbeans.XmlCalendar;
import org.xml.sax.SAXException;

public class RawDataHandler
{
	public static Object parseValueFromString(IDataType dataType, Object value, boolean useValidation) throws SAXException
	{
		IDataType.DataTypeEnum dataTypeEnum = dataType.getType();

		// String and Boolean are handled before the empty-value check, so an empty string stays
		// empty for String members and goes to the boolean parser for Boolean ones.
		if( dataTypeEnum == IDataType.DataTypeEnum.String ) {
			return value;
		}

		if( dataTypeEnum == IDataType.DataTypeEnum.Boolean )
			return dataType.parseValueFromString(String.valueOf(value));

		// For any other type, an empty string is an error when validation is on and becomes null
		// when it is off.
		if( value instanceof String && ((String) value).isEmpty() )
		{
			if( useValidation )
				throw new SAXException("XML contained an empty value for element of type '" + dataTypeEnum + "'. This is not allowed by the schema.");
			else
				return null;
		}

		if( dataTypeEnum == IDataType.DataTypeEnum.Datetime ) {
			return parseDate(value);
		}

		if( value instanceof String )
		{
			return dataType.parseValueFromString((String) value);
		}
		else if( dataTypeEnum == IDataType.DataTypeEnum.Binary )
		{
			return dataType.parseValueFromString(value.toString());
		}
		else if( dataTypeEnum == IDataType.DataTypeEnum.Integer )
		{
			return Integer.valueOf(((Number) value).intValue());
		}
		else if( dataTypeEnum == IDataType.DataTypeEnum.Long )
		{
			return Long.valueOf(((Number) value).longValue());
		}

		return value;
	}

	private static Date parseDate(Object value) throws SAXException
	{
		if (value instanceof Date)
			return (Date) value;

		// A null result from both parsers becomes a SAXException, so callers never get a null
		// date.
		Date ret = parseXMLDate(String.valueOf(value));
		if( ret != null )
			return ret;

		throw new SAXException("Can't parse date from value '" + value + "'");
	}

	private static Date parseXMLDate(String dateString)
	{
		// First try parsing as an XML date
		try
		{
			return new XmlCalendar(dateString).getTime();
		}
		catch (IllegalArgumentException e)
		{
			// Fall back to the general date parser
			return DataType.parseDate(dateString);
		}
	}

	public static Object getXPathValue(LocalComponent component, String entityName, String memberName, Object value) throws SAXException
	{
		IMetaPrimitive metaPrimitive = component.core().getMetaObject(entityName).getMetaPrimitive(memberName);
		// DateTime keys become epoch milliseconds as a Long, which findInDatabase adds to the
		// query unescaped because it is a Number.
		if (metaPrimitive != null && metaPrimitive.getType() == IMetaPrimitive.PrimitiveType.DateTime)
			return parseDate(value).getTime();

		return value;
	}

}

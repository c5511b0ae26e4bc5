/*
 * Converts raw XML values into the Java values that a domain member or microflow parameter
 * expects, and can turn DateTime values into epoch milliseconds for queries. The conversion is
 * chosen by the target data type and the value's Java type. Dates are parsed in XML Schema form
 * first, with a fallback parser.
 */
package com.dravivo;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.util.DataType;
import com.dravivo.systemwideinterfaces.core.IDataType;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.Date;

import org.apache.xmlbeans.XmlCalendar;
import org.xml.sax.SAXException;

public class XmlValueConverter {

    /**
     * Branch order matters. String targets get the value unchanged even when it is empty, and
     * Boolean is parsed before the empty check, so only other types see failOnEmpty. Example: an
     * empty string for an Integer yields null, or a SAXException when failOnEmpty is set. The
     * string 42 is parsed by the data type, and a Long 42 becomes the int 42 through intValue.
     */
    public static Object convertValue(IDataType dataType, Object value, boolean failOnEmpty) throws SAXException {
        IDataType.DataTypeEnum type = dataType.getType();

        if (type == IDataType.DataTypeEnum.String) {
            return value;
        } else if (type == IDataType.DataTypeEnum.Boolean) {
            return dataType.parseValueFromString(String.valueOf(value));
        } else if (value instanceof String && ((String) value).isEmpty()) {
            if (failOnEmpty)
                throw new SAXException("XML contained an empty value for element of type '" + type + "'. This is not allowed by the schema.");
            else
                return null;
        } else if (type == IDataType.DataTypeEnum.Datetime) {
            return toDate(value);
        } else if (value instanceof String) {
            return dataType.parseValueFromString((String) value);
        } else if (type == IDataType.DataTypeEnum.Binary) {
            return dataType.parseValueFromString(value.toString());
        } else if (type == IDataType.DataTypeEnum.Integer) {
            return ((Number) value).intValue();
        } else if (type == IDataType.DataTypeEnum.Long) {
            return ((Number) value).longValue();
        }
        return value;
    }

    /**
     * A Date passes through unchanged. Anything else is parsed from its string form, first by
     * XmlCalendar and, when that rejects it, by DataType.parseDate. If neither yields a date, a
     * SAXException is thrown.
     */
    private static Date toDate(Object date) throws SAXException {
        if (date instanceof Date)
            return (Date) date;

        Date result = parseDate(String.valueOf(date));
        if (result != null)
            return result;
        throw new SAXException("Can't parse date from value '" + date + "'");
    }

    private static Date parseDate(String date) {
        try {
            return new XmlCalendar(date).getTime();
        } catch (IllegalArgumentException e) {
            return DataType.parseDate(date);
        }
    }

    /**
     * Only members that are DateTime primitives are changed, into epoch milliseconds, so an XPath
     * query can compare them as numbers. A name with no primitive returns the value unchanged.
     */
    public static Object convertForMetaAttribute(LocalComponent component, String entityName, String attributeName, Object value) throws SAXException {
        IMetaPrimitive metaPrimitive = component.core().getMetaObject(entityName).getMetaPrimitive(attributeName);
        if (metaPrimitive != null && metaPrimitive.getType() == IMetaPrimitive.PrimitiveType.DateTime) {
            return toDate(value).getTime();
        } else {
            return value;
        }
    }

}

// Host stand-in: the data type of a microflow parameter, variable or attribute (see README, "Host stand-in").
package com.dravivo.systemwideinterfaces.core;

public interface IDataType {
  enum DataTypeEnum { AutoNumber, Long, Binary, Boolean, Currency, Datetime, Decimal, Enumeration, Float, HashString, Integer, String, Nothing, Unknown, Object }

  DataTypeEnum getType();

  boolean isList();

  boolean isDravivoObject();

  boolean isNothing();

  /** The entity of an object or list type, else null. */
  String getObjectType();

  Object parseValueFromString(String value);

  /** The enumeration of an enumeration type: its keys. */
  IEnumeration getEnumeration();

  interface IEnumeration {
    java.util.Map<String, ?> getEnumValues();
  }
}

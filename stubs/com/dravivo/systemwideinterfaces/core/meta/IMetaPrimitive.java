// Host stand-in: the meta model of an attribute (see README, "Host stand-in").
package com.dravivo.systemwideinterfaces.core.meta;

import com.dravivo.systemwideinterfaces.core.IContext;

public interface IMetaPrimitive {
  enum PrimitiveType { AutoNumber, Binary, Boolean, DateTime, Decimal, Enum, HashString, Integer, Long, String }

  String getName();

  PrimitiveType getType();

  IMetaObject getParent();

  boolean isVirtual();

  String getVirtualActionName();

  boolean hasMetaDataAccess(IContext context);

  /** The enumeration of an enumeration attribute, else null. */
  String getEnumeration();
}

// Host stand-in: one member (attribute or association) of an object (see README, "Host stand-in").
package com.dravivo.systemwideinterfaces.core;

public interface IDravivoObjectMember<T> {
  String getName();

  T getValue(IContext context);

  void setValue(IContext context, T value);

  boolean hasReadAccess(IContext context);

  String parseValueToString(IContext context);
}

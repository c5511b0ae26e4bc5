// Host stand-in: the identity of an object (see README, "Host stand-in").
package com.dravivo.systemwideinterfaces.core;

public interface IDravivoIdentifier {
  long toLong();

  long getEntityId();

  String getObjectType();

  IDravivoObject getObject();
}

// Host stand-in: an object of an entity (see README, "Host stand-in").
package com.dravivo.systemwideinterfaces.core;

import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

public interface IDravivoObject {
  enum ObjectState { INSTANTIATED, NORMAL, DELETED }

  IDravivoIdentifier getId();

  String getType();

  IMetaObject getMetaObject();

  Object getValue(IContext context, String member);

  void setValue(IContext context, String member, Object value);

  IDravivoObjectMember<?> getMember(IContext context, String member);

  java.util.Map<String, ? extends IDravivoObjectMember<?>> getMembers(IContext context);

  java.util.Collection<? extends IDravivoObjectMember<?>> getChangedMembers(IContext context);

  java.util.Date getChangedDate(IContext context);

  boolean isNew();

  ObjectState getState();
}

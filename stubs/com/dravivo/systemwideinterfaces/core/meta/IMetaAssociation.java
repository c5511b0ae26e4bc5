// Host stand-in: the meta model of an association (see README, "Host stand-in").
package com.dravivo.systemwideinterfaces.core.meta;

import com.dravivo.systemwideinterfaces.core.IContext;

public interface IMetaAssociation {
  enum AssociationType { REFERENCE, REFERENCESET }

  enum AssociationOwner { DEFAULT, BOTH }

  String getName();

  AssociationType getType();

  AssociationOwner getOwner();

  /** The entity that holds the reference. */
  IMetaObject getParent();

  /** The entity referred to. */
  IMetaObject getChild();

  boolean hasMetaDataAccess(IContext context);
}

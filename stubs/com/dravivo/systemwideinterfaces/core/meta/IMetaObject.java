// Host stand-in: the meta model of an entity (see README, "Host stand-in").
package com.dravivo.systemwideinterfaces.core.meta;

import com.dravivo.systemwideinterfaces.core.IContext;

public interface IMetaObject {
  String getName();

  IMetaObject getSuperObject();

  /** This entity and its generalizations' members; null when it has none of that name. */
  IMetaPrimitive getMetaPrimitive(String name);

  java.util.Collection<IMetaPrimitive> getMetaPrimitives();

  /** An association that this entity owns (it is the association's parent), or null. */
  IMetaAssociation getMetaAssociationParent(String name);

  /** An association that points at this entity (it is the association's child), or null. */
  IMetaAssociation getMetaAssociationChild(String name);

  java.util.Collection<IMetaAssociation> getMetaAssociationsParent();

  boolean isSubClassOf(String entity);

  boolean hasMetaDataAccess(IContext context);

  boolean isFileDocument();

  boolean isPersistable();

  java.util.UUID getModelGUID();
}

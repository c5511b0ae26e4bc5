// Host stand-in: a context in which objects are changed and microflows run (see README, "Host stand-in").
package com.dravivo.systemwideinterfaces.core;

public interface IContext {
  enum ExecutionType { UNKNOWN, WEB_SERVICE, REST, ODATA, MICROFLOW }

  ISession getSession();

  boolean isSudo();

  void startTransaction();

  void endTransaction();

  void rollbackTransAction();

  /** The validation failures recorded on this context; callers may clear it. */
  java.util.List<com.dravivo.core.objectmanagement.DataValidationInfo> getDataValidationList();

  IContext getSudoContext();
}

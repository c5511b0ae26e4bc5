// Host stand-in: a user's session (see README, "Host stand-in").
package com.dravivo.systemwideinterfaces.core;

public interface ISession {
  String getUserName();

  java.util.Set<String> getUserRolesNames();

  com.dravivo.basis.action.Context createContext();

  IUser getUser();

  /** Ends the session. */
  void destroy();
}

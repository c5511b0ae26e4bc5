// Host stand-in: the user of a session (see README, "Host stand-in").
package com.dravivo.systemwideinterfaces.core;

public interface IUser {
  String getName();
}

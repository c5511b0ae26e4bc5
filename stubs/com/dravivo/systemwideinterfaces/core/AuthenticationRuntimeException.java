// Host stand-in: a failed login (see README, "Host stand-in").
package com.dravivo.systemwideinterfaces.core;

public class AuthenticationRuntimeException extends RuntimeException {
  public AuthenticationRuntimeException(String message) {
    super(message);
  }
}

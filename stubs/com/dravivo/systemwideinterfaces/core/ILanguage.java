// Host stand-in: a language of the app (see README, "Host stand-in").
package com.dravivo.systemwideinterfaces.core;

public interface ILanguage {
  String getCode();

  IDravivoObject getDravivoObject();
}

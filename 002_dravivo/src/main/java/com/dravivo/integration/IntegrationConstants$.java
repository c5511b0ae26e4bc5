/*
 * Holds four fixed strings, two handler path prefixes and two log node names, in one instance that
 * the static initializer creates and MODULE$ exposes.
 */
package com.dravivo.integration;

public final class IntegrationConstants$ {
  public static IntegrationConstants$ MODULE$;
  private final String WebServiceHandler;
  private final String WebServiceDocumentationHandler;
  private final String WebServicesLogNodeName;
  private final String XMLLogNodeName;
  
  static {
    new IntegrationConstants$();
  }
  
  public String WebServiceHandler() {
    return this.WebServiceHandler;
  }
  
  public String WebServiceDocumentationHandler()
  {
    return this.WebServiceDocumentationHandler;
  }
  
  public String WebServicesLogNodeName()
  {
    return this.WebServicesLogNodeName;
  }
  
  public String XMLLogNodeName()
  {
    return this.XMLLogNodeName;
  }
  
  private IntegrationConstants$()
  {
    // The private constructor is run only by the static block, and this assignment is how that
    // instance becomes reachable.
    MODULE$ = this;
    
    this.WebServiceHandler = "ws/";
    this.WebServiceDocumentationHandler = "ws-doc/";
    this.WebServicesLogNodeName = "WebServices";
    this.XMLLogNodeName = "XML";
  }
}

/*
 * Carries what one outgoing web service call needs: header and body parts, the imported service
 * and service names, the namespace, HTTP authentication settings, custom headers, and the
 * validation, timeout and one-way flags. Everything is fixed at construction except the resolved
 * ImportedWebserviceDefinition. WebserviceModule.callWebservice looks that up by
 * importedWebserviceName and sets it before passing the object to WebserviceCaller. toString gives
 * a log summary that hides the password.
 */
package com.dravivo.integration.webservices.call;

import com.dravivo.integration.webservices.call.messageparts.MessageRequestPart;
import com.dravivo.integration.webservices.call.messageparts.SimpleHeaderPart;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public final class RequestInfo {
   private final String wsdlTargetNamespace;
   private final String importedWebserviceName;
   private final String serviceName;
   /**
    * Null until callWebservice sets it, and still null there when the name matches no imported
    * service.
    */
   private ImportedWebserviceDefinition importedWebserviceDefinition;
   private final boolean useHttpAuthentication;
   private final String httpAuthenticationUserName;
   private final String httpAuthenticationPassword;
   private final MessageRequestPart bodyPart;
   private final MessageRequestPart headerPart;
   private final boolean shouldValidate;
   /**
    * Must not be null when toString is called, because toString iterates its entries.
    */
   private final Map<String, Object> customHttpHeaders;
   private final int requestTimeout;
   private final boolean callAsOneWayService;

   public RequestInfo(MessageRequestPart headerPart, MessageRequestPart bodyPart, String importedWebserviceName, String wsdlTargetNamespace, String serviceName, boolean useHttpAuthentication, String httpAuthenticationUserName, String httpAuthenticationPassword, Map<String, Object> customHttpHeaders, boolean shouldValidate, int requestTimeout, boolean callAsOneWayService) {
      this.headerPart = headerPart;
      this.bodyPart = bodyPart;
      this.wsdlTargetNamespace = wsdlTargetNamespace;
      this.importedWebserviceName = importedWebserviceName;
      this.serviceName = serviceName;
      this.useHttpAuthentication = useHttpAuthentication;
      this.httpAuthenticationUserName = httpAuthenticationUserName;
      this.httpAuthenticationPassword = httpAuthenticationPassword;
      this.customHttpHeaders = customHttpHeaders;
      this.shouldValidate = shouldValidate;
      this.requestTimeout = requestTimeout;
      this.callAsOneWayService = callAsOneWayService;
   }

   /**
    * Assumes the header part is a SimpleHeaderPart. Any other part type throws ClassCastException,
    * and a null header part gives a NullPointerException.
    */
   public final String getHeaderElementName() {
      return ((SimpleHeaderPart)this.headerPart).getElementName();
   }

   public final MessageRequestPart getHeader() {
      return this.headerPart;
   }

   public final MessageRequestPart getBody() {
      return this.bodyPart;
   }

   public String getImportedWebserviceName() {
      return this.importedWebserviceName;
   }

   public ImportedWebserviceDefinition getImportedWebserviceDefinition() {
      return this.importedWebserviceDefinition;
   }

   public void setImportedWebserviceDefinition(ImportedWebserviceDefinition importedWebserviceDefinition) {
      this.importedWebserviceDefinition = importedWebserviceDefinition;
   }

   public String getServiceName() {
      return this.serviceName;
   }

   public final String getWsdlTargetNamespace() {
      return this.wsdlTargetNamespace;
   }

   public boolean useHttpAuthentication() {
      return this.useHttpAuthentication;
   }

   public String getHttpAuthenticationUserName() {
      return this.httpAuthenticationUserName;
   }

   public String getHttpAuthenticationPassword() {
      return this.httpAuthenticationPassword;
   }

   public Map<String, Object> getCustomHttpHeaders() {
      return this.customHttpHeaders;
   }

   public boolean shouldValidate() {
      return this.shouldValidate;
   }

   public int getRequestTimeout() {
      return this.requestTimeout;
   }

   public boolean callAsOneWayService() {
      return this.callAsOneWayService;
   }

   /**
    * Covers authentication, custom headers and namespace only; the parts, service names, timeout
    * and flags are left out.
    */
   public String toString() {
      StringBuilder result = new StringBuilder();
      result.append("RequestInfo:\n");
      result.append("\tHttp authentication: ").append(this.useHttpAuthentication).append("\n");
      result.append("\tHttp authentication user name: ").append(this.httpAuthenticationUserName).append("\n");
      // A set password is shown as asterisks and an absent one as "null", so the log shows whether
      // one was given without revealing it.
      result.append("\tHttp authentication password: ").append(this.httpAuthenticationPassword == null ? null : "********").append("\n");
      result.append("\tCustom http headers: ");
      Iterator headerIterator = this.customHttpHeaders.entrySet().iterator();

      while(headerIterator.hasNext()) {
         Entry<String, Object> entry = (Entry)headerIterator.next();
         result.append("\t\t").append((String)entry.getKey()).append(":").append(entry.getValue());
      }

      result.append("\tWSDL target namespace: ").append(this.wsdlTargetNamespace).append("\n");
      return result.toString();
   }
}

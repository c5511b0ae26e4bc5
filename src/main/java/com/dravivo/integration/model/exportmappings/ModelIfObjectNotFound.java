/*
 * Two choices for a missing object, error or ignore, each with a display string from stringValue.
 */
package com.dravivo.integration.model.exportmappings;

public enum ModelIfObjectNotFound {
   ERROR("Error"), 
   IGNORE("Ignore");
   
   private String stringValue;
   
   private ModelIfObjectNotFound(String stringValue) {
     this.stringValue = stringValue;
   }
   
   public String stringValue() {
     return this.stringValue;
   }
 }

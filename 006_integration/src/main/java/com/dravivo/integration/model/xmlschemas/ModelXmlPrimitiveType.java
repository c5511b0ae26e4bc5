/*
 * Enumerates XML primitive type kinds, from unknown to any type, each paired with a fixed display
 * string that stringValue returns unchanged.
 */
package com.dravivo.integration.model.xmlschemas;

public enum ModelXmlPrimitiveType {
   UNKNOWN("Unknown"), 
   BOOLEAN("Boolean"), 
   DATE("Date"), 
   TIME("Time"), 
   DATETIME("DateTime"), 
   FLOAT("Float"), 
   INTEGER("Integer"), 
   BINARY("Binary"), 
   STRING("String"), 
   ANYTYPE("AnyType");
   
   private String stringValue;
   
   private ModelXmlPrimitiveType(String stringValue) {
     this.stringValue = stringValue;
   }
   
   public String stringValue() {
     return this.stringValue;
   }
 }

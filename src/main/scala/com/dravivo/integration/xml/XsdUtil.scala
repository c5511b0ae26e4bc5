/*
 * Looks up an XML schema by id and returns its entries; an empty id or an unknown schema gives
 * null.
 */
package com.dravivo.integration.xml

import java.{util => ju}

import com.dravivo.integration.Integration

import com.dravivo.integration.model.xmlschemas._

object XsdUtil {
    def getXmlSchemaContentsListFromXmlSchema(integration: Integration, xmlSchemaId: String): ju.List[ModelXmlSchemaEntry] ={
      val xmlSchema = if (xmlSchemaId == "") null else integration.getXmlSchemas.get(xmlSchemaId)
      if (xmlSchema == null) null else xmlSchema.getEntries
  }
}

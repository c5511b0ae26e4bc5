package com.dravivo.integration.model.mappings

import com.dravivo.model.projects.ModelDocument

/**
 * An import or export mapping document, as far as the structure it maps from or to: the XML schema,
 * JSON structure, web service or message definition (qualified names; null when not used, the
 * getters answer empty) and the type of its parameter.
 */
trait ModelMappingDocument extends ModelDocument {
  def xmlSchema: String
  def jsonStructure: String
  def importedWebService: String
  def messageDefinition: String
  def parameterDataType: String

  def getXmlSchema: String = Option(xmlSchema).getOrElse("")
  def getJsonStructure: String = Option(jsonStructure).getOrElse("")
  def getImportedWebService: String = Option(importedWebService).getOrElse("")
  def getMessageDefinition: String = Option(messageDefinition).getOrElse("")
  def getParameterDataType: String = Option(parameterDataType).getOrElse("")
}

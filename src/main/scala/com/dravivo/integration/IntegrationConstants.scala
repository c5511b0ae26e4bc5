/*
 * Holds shared string constants: path segments that each end in a slash, readable names for log
 * nodes, and one attribute name.
 */
package com.dravivo.integration

object IntegrationConstants {
  /**
   * Each handler value ends with a slash, so a segment appended after it needs no separator of its
   * own.
   */
  val WebServiceHandler = "ws/"

  val WebServiceDocumentationHandler = "ws-doc/"

  val RestDocHandler = "rest-doc/"

  val ODataHandler = "odata/"

  val ODataDocHandler = "odata-doc/"

  val ApiDocHandler = "api-doc/"

  val WebServicesLogNodeName = "WebServices"
  val RestPublishLogNodeName = "REST Publish"
  val RestConsumeLogNodeName = "REST Consume"
  val IntegrationApiLogNodeName = "Integration API"
  val ODataLogNodeName = "OData Publish"
  val XmlPublishLogNodeName = "XML Publish"
  val XmlExportLogNodeName = "XML Export"
  val XmlImportLogNodeName = "XML Import"
  val JsonExportLogNodeName = "JSON Export"
  val JsonImportLogNodeName = "JSON Import"

  val IdAttributeName = "ID"
}

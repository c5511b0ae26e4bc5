/*
 * Defines the public integration surface: raw SOAP calls, XML and JSON imports through named
 * import mappings, and lookups of model definitions keyed by name. Each import comes in two forms.
 * The short form returns nothing, while the longer one adds result storage, an object limit and
 * list handling and returns the mapped result.
 */
package com.dravivo.integration

import java.io.InputStream
import java.util.{Map => JMap}

import com.dravivo.integration.model.appservices.ModelAppServiceAction
import com.dravivo.integration.model.exportmappings.ModelExportMapping
import com.dravivo.integration.model.importmappings.ModelImportMapping
import com.dravivo.integration.model.webservices.{ModelImportedWebService, ModelVersionedService}
import com.dravivo.integration.model.xmlschemas.ModelXmlSchema
import com.dravivo.systemwideinterfaces.IWebserviceResponse
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

trait Integration {
  /**
   * Sends a prebuilt SOAP message as a String; the overload below takes the message as a stream.
   */
  def callWebservice(location: String,
                     soapAction: String,
                     soapRequestMessage: String): IWebserviceResponse

  def callWebservice(location: String,
                     soapAction: String,
                     soapRequestMessage: InputStream): IWebserviceResponse

  def importXmlStream(context: IContext,
                      xmlStream: InputStream,
                      importMappingName: String,
                      mappingParameter: IDravivoObject,
                      shouldValidate: Boolean): Unit

  /**
   * Extended form that returns the mapped result, taking storeResultInVariable, limit and
   * hasListReturnValue on top of the short form's arguments.
   */
  def importXmlStream(context: IContext,
                      xmlStream: InputStream,
                      importMappingName: String,
                      mappingParameter: IDravivoObject,
                      storeResultInVariable: Boolean,
                      limit: Int,
                      hasListReturnValue: Boolean,
                      shouldValidate: Boolean): Object

  def importJsonStream(context: IContext,
                       jsonStream: InputStream,
                       importMappingName: String,
                       mappingParameter: IDravivoObject,
                       shouldValidate: Boolean): Unit

  def importJsonStream(context: IContext,
                       jsonStream: InputStream,
                       importMappingName: String,
                       mappingParameter: IDravivoObject,
                       storeResultInVariable: Boolean,
                       limit: Int,
                       hasListReturnValue: Boolean,
                       shouldValidate: Boolean): Object

  /**
   * Returns WSDL definitions keyed by name; getWsdlFile fetches a single one.
   */
  def getWsdlFiles: JMap[String, ModelImportedWebService]

  def getXmlSchemas: JMap[String, ModelXmlSchema]

  def getXmlToDomainMappings: JMap[String, ModelImportMapping]

  def getImportMappings: JMap[String, ModelImportMapping]

  def getImportMapping(mappingIdentifier: String): ModelImportMapping

  def getPublishedServiceTypes: JMap[String, java.lang.Boolean]

  /**
   * Nested map: the outer key is a name, and the inner key is an Integer mapped to one versioned
   * service definition.
   */
  def getPublishedServices: JMap[String, JMap[Integer, ModelVersionedService]]

  def getWsdlFile(wsdlFileName: String): ModelImportedWebService

  def getDomainToXMLMapping(xmlMappingName: String): ModelExportMapping

  def getExportMapping(xmlMappingName: String): ModelExportMapping

  def getAppServiceAction(appServiceActionName: String): ModelAppServiceAction
}

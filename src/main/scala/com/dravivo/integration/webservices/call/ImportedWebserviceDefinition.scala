/*
 * Assembles what is needed to call one imported web service: a dotted identifier, the WSDL file
 * path under the configured base path, one ImportedService per WSDL service keyed by service name,
 * and the WSDL's schema entries. Every service shares the same WSDL URI, target namespace, SSL
 * context and MTOM flag.
 */
package com.dravivo.integration.webservices.call

import java.io.File
import java.net.URI

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.webservices.ModelImportedWebService
import com.dravivo.integration.model.xmlschemas.ModelXmlSchemaEntry
import com.dravivo.integration.util.IteratorUtil._

import scala.collection.JavaConverters._

case class ImportedWebserviceDefinition(name: String,
                                        services: Map[String, ImportedService],
                                        schemaEntries: Vector[ModelXmlSchemaEntry])

object ImportedWebserviceDefinition {

  def apply(integration: InternalIntegration,
            importedWebService: ModelImportedWebService): ImportedWebserviceDefinition = {

    // E.g. module Billing and service Invoices give Billing.Invoices, which also names the WSDL
    // file and selects the SSL context.
    val identifier = importedWebService.getModule.getName + "." + importedWebService.getName
    // With that example this resolves to <basePath>/model/wsdls/Billing.Invoices.wsdl.
    val wsdlUri = new File(integration.configuration.getBasePath, "model/wsdls/" + identifier + ".wsdl").toURI
    val targetNamespace = importedWebService.getWsdlDescription.getTargetNamespace
    val sslContext = integration.http.configuration.sslContext(identifier)
    val services = importedWebService.getWsdlDescription.getServices.asScala.toBreakoutMap { serviceInfo =>
      serviceInfo.getName -> ImportedService(serviceInfo, targetNamespace, wsdlUri, sslContext, importedWebService.getUseMtom)
    }

    // The schemas of the WSDL's types, against which a request is validated.
    val schemaEntries = importedWebService.getWsdlDescription.getSchemaEntries.asScala.toVector

    new ImportedWebserviceDefinition(identifier, services, schemaEntries)
  }
}

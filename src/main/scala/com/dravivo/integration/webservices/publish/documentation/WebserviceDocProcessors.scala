package com.dravivo.integration.webservices.publish.documentation

import akka.http.scaladsl.model.ContentTypes.`text/xml(UTF-8)`
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.webservices.ModelVersionedService
import com.dravivo.integration.rest.publish.{DocProcessors, RequestType, StringContentResponse}
import com.dravivo.integration.webservices.publish.PublishedWebserviceModule
import com.dravivo.logging.ILogNode

import scala.jdk.CollectionConverters._
import scala.util.matching.Regex

/**
 * The pages of ws-doc/: the index of the published services (not the app services), each
 * service's WSDL (?wsdl, its address pointing at this host) and XSD (?xsd), and a page per
 * operation with an example request and response. Only version 0 of a service is documented.
 */
class WebserviceDocProcessors(integration: InternalIntegration, module: PublishedWebserviceModule, val logger: ILogNode)
  extends DocProcessors {

  private def documentedServices: Seq[(String, ModelVersionedService)] =
    integration.model.publishedVersionsByService.toSeq.sortBy(_._1).collect {
      case (name, versions) if !integration.model.isAppService(name) && versions.contains(0) => name -> versions(0)
    }

  private def service(name: String): Option[ModelVersionedService] = documentedServices.toMap.get(name)

  private def index: Processor = {
    val body =
      <div>
        <p>Published services available for this server. If authentication is required for an operation, header fields containing authentication information are defined for the SOAP request.</p>
        {documentedServices.map { case (name, service) =>
          <h2>{name}</h2>
          <p>The WSDL schema is located at <a href={s"$name?wsdl"}>{s"$name?wsdl"}</a></p>
          <p>The XSD schema definition is located at <a href={s"$name?xsd"}>{s"$name?xsd"}</a></p>
          <h4>Available operations</h4>
          <ul>{service.getOperations.asScala.map(o => <li><a href={s"$name/${o.getName}"}>{o.getName}</a></li>)}</ul>
        }}
      </div>
    serveApiDoc("Published services", body.mkString)
  }

  /**
   * The WSDL with the text from its first address location up to the next /ws/ replaced by this
   * host's web service handler URL.
   */
  private def wsdl(requestType: RequestType, service: ModelVersionedService): String = {
    val addressLocation = ":address location=\""
    val wsLocation = "/ws/"
    val source = service.getWsdl
    val start = source.indexOf(addressLocation) + addressLocation.length
    val end = source.indexOf(wsLocation, start) + wsLocation.length
    source.substring(0, start) + module.getWebserviceHandlerURL(requestType.request) + source.substring(end)
  }

  private def serviceDocument: Processor = ignoreContext { requestType =>
    service(requestType.pathMatch.group(1)).flatMap { service =>
      (Option(requestType.request.getParameter("wsdl")), Option(requestType.request.getParameter("xsd"))) match {
        case (Some(""), None) => Some(StringContentResponse(wsdl(requestType, service), `text/xml(UTF-8)`))
        case (None, Some("")) => Some(StringContentResponse(service.getXsd, `text/xml(UTF-8)`))
        case _ => index(requestType, _ => ())
      }
    }
  }

  private def operationPage: Processor = (requestType, onContextCreated) =>
    service(requestType.pathMatch.group(1))
      .flatMap(service => Option(service.getOperationsByName.get(requestType.pathMatch.group(2))))
      .flatMap { operation =>
        val documented = DocumentedOperation(operation, integration)
        val body =
          <div>
            <h2>{documented.name}</h2>
            <p>{documented.documentation}</p>
            <h3>Example SOAP request</h3>
            <pre>{documented.soapRequest}</pre>
            <h3>Example SOAP response</h3>
            <pre>{documented.soapResponse}</pre>
          </div>
        serveApiDoc("Published operation", body.mkString)(requestType, onContextCreated)
      }

  override val processors: Vector[(Regex, Processor)] = requiredResources ++ Vector(
    "^$".r -> index,
    "^([^/]+)/?$".r -> serviceDocument,
    "^([^/]+)/([^/]+)$".r -> operationPage
  )
}

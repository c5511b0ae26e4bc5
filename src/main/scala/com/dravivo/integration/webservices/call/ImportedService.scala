/*
 * Describes one SOAP service of an imported WSDL and builds its JAX-WS Service on demand. The
 * companion turns a model service description into service and port QNames in the WSDL's target
 * namespace. The lazy service then reads the WSDL from its URI and installs a handler resolver
 * that adds an MtomHandler to each port's chain when MTOM is enabled.
 */
package com.dravivo.integration.webservices.call

import java.net.{MalformedURLException, URI}
import javax.xml.namespace.QName
import javax.xml.ws.Service
import javax.xml.ws.handler._

import com.dravivo.http.SslContext
import com.dravivo.integration.model.webservices.ModelServiceInfo
import com.dravivo.integration.webservices.SoapVersion
import com.dravivo.systemwideinterfaces.DravivoRuntimeException

import scala.collection.JavaConverters._
import scala.collection.mutable.ListBuffer

case class ImportedService(name: QName,
                           port: QName,
                           soapVersion: SoapVersion,
                           wsdlUri: URI,
                           sslContext: Option[SslContext],
                           useMtom: Boolean) {

  /**
   * Lazy, so the WSDL is only fetched and parsed on first access; if that throws, the next access
   * tries again.
   */
  lazy val service: Service = {
    // A malformed WSDL URI is rethrown as a DravivoRuntimeException, with the original exception
    // kept as the cause.
    val wsdlUrl = try wsdlUri.toURL catch {
      case e: MalformedURLException =>
        throw new DravivoRuntimeException(s"Invalid URL", e)
    }

    val service = Service.create(wsdlUrl, name)

    // The MTOM handler is only added to the chain when MTOM is enabled
    service.setHandlerResolver(new HandlerResolver {
      // Builds a fresh list for each port that asks, and leaves it empty when MTOM is off.
      override def getHandlerChain(portInfo: PortInfo): java.util.List[Handler[_ <: MessageContext]] = {
        val handlers = ListBuffer[Handler[_ <: MessageContext]]()

        if (useMtom) {
          handlers += new MtomHandler
        }

        handlers.asJava
      }
    })

    service
  }
}

object ImportedService {

  def apply(serviceInfo: ModelServiceInfo,
            targetNamespace: String,
            wsdlUri: URI,
            sslContext: Option[SslContext],
            useMtom: Boolean): ImportedService = {
    // Both names share the target namespace, e.g. namespace urn:a and name Orders give
    // {urn:a}Orders.
    val name = new QName(targetNamespace, serviceInfo.getName);
    val port = new QName(targetNamespace, serviceInfo.getPortName);
    new ImportedService(name, port, new SoapVersion(serviceInfo.getSoapVersion), wsdlUri, sslContext, useMtom)
  }
}

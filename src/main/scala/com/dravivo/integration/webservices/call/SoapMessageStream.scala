/*
 * Serializes an Axiom SOAP element into an in-memory byte stream and pairs it with its SOAP
 * version and an MTOM flag. The version is either given directly or derived from the HTTP content
 * type. The flag is set by scanning the element's descendants for an XOP include element. Closing
 * the result closes the wrapped input stream.
 */
package com.dravivo.integration.webservices.call

import com.dravivo.integration.util.AutoCloseableUtil.using
import com.dravivo.integration.util.OutputStreamUtil.RichByteArrayOutputStream
import java.io.InputStream
import com.dravivo.integration.webservices.SoapVersion
import java.io.ByteArrayOutputStream
import org.apache.axiom.om.OMElement
import com.dravivo.integration.xml.XmlNamespaces
import scala.collection.JavaConverters._
import akka.http.scaladsl.model.{ContentType, MediaTypes}
import com.dravivo.integration.model.webservices.ModelSoapVersion

object SoapMessageStream {
  /**
   * The SOAP version follows the content type: application/soap+xml is SOAP 1.2.
   */
  def apply(soapMessage: OMElement, contentType: ContentType): SoapMessageStream =
    // For example, a media type of application/soap+xml gives SOAP 1.2, while text/xml or any
    // other media type falls back to SOAP 1.1.
    apply(soapMessage, SoapVersion(if (contentType.mediaType == MediaTypes.`application/soap+xml`) ModelSoapVersion.SOAP12 else ModelSoapVersion.SOAP11))

  def apply(soapMessage: OMElement, soapVersion: SoapVersion): SoapMessageStream = {
    using(new ByteArrayOutputStream) {
      out =>
      soapMessage.serialize(out)
      
      // an XOP include element anywhere in the message marks it as MTOM
      val isMtomMessage = soapMessage.getDescendants(false).asScala collect {
        case element: OMElement => element
      } exists {
        // Both the local name and the namespace URI are compared case-insensitively.
        element => "include".equalsIgnoreCase(element.getLocalName) && XmlNamespaces.XOP_SCHEMA_NAMESPACE.equalsIgnoreCase(element.getNamespace.getNamespaceURI)
      }
      
      new SoapMessageStream(out.toInputStream, soapVersion, isMtomMessage)
    }
  }
}

case class SoapMessageStream(stream: InputStream, soapVersion: SoapVersion, isMtomMessage: Boolean) extends AutoCloseable {
  override def close() = stream.close()
}

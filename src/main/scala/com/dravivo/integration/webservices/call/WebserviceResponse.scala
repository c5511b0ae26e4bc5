package com.dravivo.integration.webservices.call

import java.io.InputStream
import javax.xml.transform.TransformerFactory
import javax.xml.transform.sax.SAXSource
import javax.xml.transform.stream.StreamResult

import com.dravivo.integration.util.OutputStreamUtil._
import com.dravivo.systemwideinterfaces.IWebserviceResponse
import org.apache.axiom.om.{OMElement, OMXMLBuilderFactory}
import org.apache.axiom.om.util.StAXParserConfiguration
import org.apache.commons.io.IOUtils._

/**
 * Holds either a stream (Left) or a SAX source (Right), or nothing for an answer without a body.
 */
class WebserviceResponse(content: Option[Either[InputStream, SAXSource]])
  extends IWebserviceResponse with AutoCloseable
{
  private val SOAP_BODY_LOCAL_NAME = "Body"
  private val stream: InputStream = content.flatMap(_.left.toOption).orNull
  private val saxSource: SAXSource = content.flatMap(_.toOption).orNull

  override def close(): Unit = {
    // closeQuietly tolerates a null stream.
    closeQuietly(stream)
  }

  override def getStream(): InputStream = stream

  override def getSaxSource(): SAXSource = saxSource

  def bodyElement(stripEnvelope: Boolean): OMElement = {
    val in = getStream match {
      // The SAX source is serialized into memory so the same stream-based builder can parse it.
      case null =>
        val bos = new java.io.ByteArrayOutputStream()
        val streamResult = new StreamResult(bos)
        val trans = TransformerFactory.newInstance.newTransformer
        trans.transform(getSaxSource, streamResult)
        bos.close()
        bos.toInputStream

      case s => s
    }

    // The response comes from a remote service, so external entities are not loaded
    val documentElement = OMXMLBuilderFactory.createOMBuilder(StAXParserConfiguration.STANDALONE, in).getDocumentElement
    // Looks only at the first child named "Body", whatever its namespace. The result is null when
    // there is no Body or it holds no element.
    if (stripEnvelope) {
      val bodyElements = documentElement.getChildrenWithLocalName(SOAP_BODY_LOCAL_NAME)
      if (bodyElements.hasNext) {
        bodyElements.next().getFirstElement
      } else {
        null
      }
    } else {
      documentElement
    }
  }
}

/*
 * Turns an MTOM multipart response stream into a SAX source for its root XML part, with the
 * attachments inlined. The body is read into a MIME multipart and the first part that is not an
 * attachment is parsed with Axiom. Each XOP Include element is then replaced by base64 text of the
 * part it references, and only after that is the document exposed as SAX events.
 */
package com.dravivo.integration.webservices.call

import java.io.InputStream

import javax.activation.DataSource
import javax.mail.internet.MimeMultipart
import javax.mail.util.ByteArrayDataSource
import javax.xml.namespace.QName
import javax.xml.transform.sax.SAXSource
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import org.apache.axiom.om.{OMDocument, OMElement, OMXMLBuilderFactory}
import com.dravivo.integration.util.InputStreamUtil.RichInputStream
import com.dravivo.integration.util.StringUtil.RichString
import com.dravivo.integration.xml.XmlNamespaces

object MtomResponse {

  private val dispositionAttachment = "attachment"
  private val xopInclude = new QName(XmlNamespaces.XOP_SCHEMA_NAMESPACE, "Include")
  private val xopIncludeHref = new QName("href")

  def apply(contentType: String, stream: InputStream): SAXSource = {
    val dataSource: DataSource = new ByteArrayDataSource(stream, contentType)
    val multipart = new MimeMultipart(dataSource)
    val mainPart = getMainPart(multipart)
    val builder = OMXMLBuilderFactory.createOMBuilder(mainPart.getInputStream)
    val document = builder.getDocument
    includeAttachments(builder.getDocument, multipart)
    document.getSAXSource(false)
  }

  /**
   * Picks the first part whose disposition is not "attachment"; a part with no disposition
   * qualifies, because equalsIgnoreCase returns false for null. Throws when every part is an
   * attachment.
   */
  private def getMainPart(multipart: MimeMultipart) = {
    (0 until multipart.getCount)
      .collectFirst({ case i if !dispositionAttachment.equalsIgnoreCase(multipart.getBodyPart(i).getDisposition) => multipart.getBodyPart(i)})
      .getOrElse(throw new DravivoRuntimeException("Response multipart did not include a start"))
  }

  private def includeAttachments(document: OMDocument, multipart: MimeMultipart): Unit = {
    val descendants = document.getDescendants(false)
    descendants.forEachRemaining({
      case include: OMElement if include.getQName == xopInclude =>
        includeAttachment(include, multipart)
        // Removing through the iterator lets the traversal carry on past the detached Include
        // element.
        descendants.remove()
      case _ => // ignore
    })
  }

  private def includeAttachment(include: OMElement, multipart: MimeMultipart): Unit = {
    val href = include.getAttributeValue(xopIncludeHref)
    // The text kept from the href is wrapped in angle brackets to form the Content-ID that is
    // looked up in the multipart.
    val cid = "<" + href.splitTakeLast(":") + ">"
    val base64content = multipart.getBodyPart(cid).getInputStream.toBase64String
    val parent = include.getParent
    // The base64 text is appended as the parent's last child rather than taking the Include
    // element's position.
    parent.addChild(parent.getOMFactory.createOMText(base64content))
  }

}

/*
 * Turns a SOAP message into an MTOM multipart request when it contains xop:Include elements. Each
 * such element loses its inline base64 text and gets a cid: href to a fresh UUID. That text is
 * decoded into an Attachment. The rewritten message is then serialized and packed with the
 * attachments into a MultipartEntity under a random boundary and root content id. The attachments
 * must be collected before serialization so the hrefs appear in the body. A message without any
 * xop:Include yields None.
 */
package com.dravivo.integration.webservices.call

import java.util.{Random, UUID}
import javax.xml.namespace.QName

import com.dravivo.http.ContentType
import com.dravivo.integration.webservices.SoapVersion
import org.apache.axiom.om.{OMElement, OMNamespace}
import org.apache.http.HttpEntity
import akka.http.scaladsl.model.{ContentType => MessageContentType}
import com.dravivo.integration.util.{AutoCloseableUtil, CastExtensions}
import com.dravivo.integration.util.StringUtil.RichString
import com.dravivo.integration.webservices.call.multipart.{Attachment, MultipartEntity}
import com.dravivo.integration.xml.XmlNamespaces

import scala.collection.JavaConverters.asScalaIteratorConverter

object MtomRequest {
  private val XopInclude = new QName(XmlNamespaces.XOP_SCHEMA_NAMESPACE, "Include")
  private val ContentTypeAttribute = new QName(XmlNamespaces.XMIME_SCHEMA_NAMESPACE, "contentType")
  private val MULTIPART_CHARS = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray

  def apply(message: OMElement, messageContentType: MessageContentType): Option[(MessageContentType, HttpEntity)] = {
    val xopIncludes = getXopIncludes(message)

    if (xopIncludes.hasNext) {
      val mainContentId = generateBoundary()
      val boundary = generateBoundary()
      // toVector forces every rewrite now, so the message already carries the cid hrefs when
      // SoapMessageStream serializes it below.
      val attachments = xopIncludes.map(replaceContentWithRef).toVector

      AutoCloseableUtil.using(SoapMessageStream(message, messageContentType)) {
        case messageBody =>
          val entity = new MultipartEntity(messageBody.stream, attachments, boundary, mainContentId, messageContentType.mediaType.value)
          Some((MessageContentType.parse(contentType(mainContentId, boundary, messageContentType.mediaType.value)).toOption.get, entity))
      }
    } else {
      None
    }
  }

  private def getXopIncludes(message: OMElement): Iterator[OMElement] = {
    message.getDescendants(false).asScala.collect {
      case el: OMElement if el.getQName == XopInclude => el
    }
  }

  private def replaceContentWithRef(xopInclude: OMElement): Attachment = {
    val ref = UUID.randomUUID().toString

    val content = xopInclude.getText

    // Takes the xmime:contentType attribute of the enclosing element, falling back to
    // application/octet-stream when the parent is not an element or lacks that attribute.
    val contentType =
      CastExtensions.SafeCast(xopInclude.getParent)
        .as[OMElement]
        .flatMap { p => Option(p.getAttributeValue(ContentTypeAttribute)) }
        .fold(ContentType.`application/octet-stream`)(x => x)

    xopInclude.setText("")
    // The href is added without a namespace, and its cid value matches the contentId given to the
    // Attachment.
    xopInclude.addAttribute("href", s"cid:$ref", Option.empty[OMNamespace].orNull)

    AutoCloseableUtil.using(content.toDecodedBase64Stream) {
      stream => Attachment(stream, contentType, ref)
    }
  }

  /**
   * start-info carries the original SOAP media type, while type marks the root part as an XOP
   * document.
   */
  private def contentType(mainContentId: String, boundary: String, startInfo: String): String =
    s"""multipart/related;start="$mainContentId";type="application/xop+xml";boundary="$boundary";start-info="$startInfo""""

  private def generateBoundary(): String = {
    val rand = new Random()

    // Example: if nextInt returns 5, count is 35, and the inclusive range 0 to 35 yields 36
    // characters.
    val count = rand.nextInt(11) + 30 // the boundary gets 31 to 41 characters

    val chars = 0 to count map {
      i =>
        MULTIPART_CHARS(rand.nextInt(MULTIPART_CHARS.length)).asInstanceOf[Byte]
    }

    new String(chars.toArray)
  }
}

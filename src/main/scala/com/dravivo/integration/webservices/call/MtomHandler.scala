/*
 * For outbound SOAP messages, finds each XOP Include element in the body and moves its base64 text
 * into a new attachment part keyed by a random content id, then empties the element and sets its
 * href to that cid. Inbound messages and faults pass through unchanged, and handleMessage returns
 * true so the handler chain keeps going. The attachment's content type is read from the parent
 * element's xmime contentType attribute and defaults to application/octet-stream.
 */
package com.dravivo.integration.webservices.call

import java.util.UUID
import javax.xml.namespace.QName
import javax.xml.soap.{SOAPException, SOAPBodyElement, SOAPMessage}
import javax.xml.ws.handler.MessageContext
import javax.xml.ws.handler.soap.{SOAPMessageContext, SOAPHandler}

import com.google.common.collect.Sets
import com.dravivo.http.ContentType
import com.dravivo.integration.util.AutoCloseableUtil._
import com.dravivo.integration.util.StringUtil._
import com.dravivo.integration.util.CastExtensions._
import com.dravivo.integration.xml.XmlNamespaces
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import org.w3c.dom.{NodeList, Element}

/**
  * Moves the content of XOP Include elements in outbound SOAP messages into attachments.
  */
class MtomHandler extends SOAPHandler[SOAPMessageContext] {

  override def getHeaders(): java.util.Set[QName] = {
    Sets.newHashSetWithExpectedSize[QName](0)
  }

  override def handleFault(context: SOAPMessageContext): Boolean = true

  override def close(context: MessageContext): Unit = {
  }

  override def handleMessage(context: SOAPMessageContext): Boolean = {
    // If the property is missing, null unboxes to false, so the message is treated as inbound and
    // skipped.
    val isOutboundMessage = context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY).asInstanceOf[Boolean]
    if (isOutboundMessage) {
      val message = context.getMessage
      try {
        // The matching elements are copied into a strict sequence before any of them is changed,
        // so the edits cannot disturb the walk over the nodes.
        getElements(message.getSOAPBody.getElementsByTagNameNS(XmlNamespaces.XOP_SCHEMA_NAMESPACE, "Include"))
          .foreach(element => {
            val ref: String = addAttachment(message, element)
            replaceContentWithRef(element, ref)
          })
      } catch {
        // Any SOAP failure is rethrown as an unchecked exception, with the original exception kept
        // as its cause.
        case e: SOAPException => throw new DravivoRuntimeException("An error occurred when transforming the SOAP message to MTOM style", e)
      }
    }
    true
  }

  private def getElements(nodes: NodeList): IndexedSeq[Element] = (0 until nodes.getLength)
    .map(nodes.item)
    .collect { case e: Element => e }

  private def addAttachment(message: SOAPMessage, element: Element): String = {
    // A fresh UUID for each element keeps content ids unique within the message.
    val ref: String = UUID.randomUUID().toString
    using(element.getTextContent.toInputStream) (stream => {
      val part = message.createAttachmentPart()
      part.setBase64Content(stream, getExpectedContentType(element))
      part.setContentId(ref)
      message.addAttachmentPart(part)
      ref
    })
  }

  private def replaceContentWithRef(element: Element, ref: String): Unit = {
    element
      .as[SOAPBodyElement]
      .foreach(bodyElement => {
        bodyElement.removeContents()
        bodyElement.setAttribute("href", s"cid:$ref")
      })
  }

  private def getExpectedContentType(element: Element) : String = {
    val attribute = element.getParentNode.getAttributes.getNamedItemNS(XmlNamespaces.XMIME_SCHEMA_NAMESPACE, "contentType")
    Option(attribute)
      .fold(ContentType.`application/octet-stream`)(attr => attr.getNodeValue)
  }

}

/*
 * A JAX-WS SOAP handler that turns outgoing messages into MTOM style. For each xop:Include element
 * in the body, it moves the inline base64 text into a new attachment part under a random content
 * id. The element's contents are then replaced with an href of the form "cid:<id>". Inbound
 * messages and faults pass through unchanged.
 */
package com.dravivo.integration.webservices.call;

import com.google.common.collect.Sets;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.xml.namespace.QName;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class MtomHandler implements SOAPHandler<SOAPMessageContext> {

    @Override
    public Set<QName> getHeaders() {
        // An empty set: this handler claims no SOAP header blocks.
        return Sets.newHashSetWithExpectedSize(0);
    }

    @Override
    public boolean handleMessage(final SOAPMessageContext context) {
        // Only outbound messages are changed; inbound ones return true untouched.
        final Boolean outboundProperty = (Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);

        if (outboundProperty.booleanValue()) {
            final SOAPMessage message = context.getMessage();
            try {
                final NodeList includeNodes = message.getSOAPBody().getElementsByTagNameNS("http://www.w3.org/2004/08/xop/include", "Include");

                // move each inline xop:Include payload into a separate attachment referenced by content id
                for (Element include : elements(includeNodes)) {
                    final UUID contentID = UUID.randomUUID();
                    // The content type comes from the xmlmime:contentType attribute on the
                    // Include's parent, so that parent must carry the attribute.
                    final String contentType = include.getParentNode().getAttributes().getNamedItemNS("http://www.w3.org/2005/05/xmlmime", "contentType").getNodeValue();
                    final InputStream base64Content = IOUtils.toInputStream(include.getTextContent());
                    final AttachmentPart attach = message.createAttachmentPart();

                    // setBase64Content decodes the text, so the attachment holds raw bytes of the
                    // given content type.
                    attach.setBase64Content(base64Content, contentType);
                    attach.setContentId(contentID.toString());

                    message.addAttachmentPart(attach);

                    // Removing the contents drops the inline base64 text, leaving only the href
                    // that points to the attachment with the same content id.
                    final SOAPBodyElement bodyEl = (SOAPBodyElement) include;
                    bodyEl.removeContents();
                    bodyEl.setAttribute("href", "cid:" + contentID.toString());
                }
            } catch (SOAPException e) {
                // handleMessage cannot throw checked exceptions, so SOAPException is wrapped in a
                // runtime exception, which ends the outbound processing.
                throw new DravivoRuntimeException("An error occurred when transforming the SOAP message to MTOM style", e);
            }
        }

        // Returning true lets the handler chain go on processing the message.
        return true;
    }

    @Override
    public boolean handleFault(final SOAPMessageContext context) {
        return true;
    }

    @Override
    public void close(final MessageContext context) {
    }

    /**
     * Copies the NodeList into a fixed list of Elements, skipping other node types, so the loop
     * walks a stable set of elements while it edits the body.
     */
    private static List<Element> elements(final NodeList nodeList) {
        final List<Element> elements = new ArrayList<>(nodeList.getLength());
        for (int i = 0; i < nodeList.getLength(); i++) {
            final Node node = nodeList.item(i);
            if (node instanceof Element) {
                elements.add((Element) node);
            }
        }

        return elements;
    }
}

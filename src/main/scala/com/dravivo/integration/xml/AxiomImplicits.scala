package com.dravivo.integration.xml

import javax.xml.namespace.QName
import org.apache.axiom.om.{OMContainer, OMElement, OMFactory}
import org.apache.axiom.soap.SOAPFactory
import org.apache.axiom.soap.impl.intf.AxiomSOAPHeader

object AxiomImplicits {

  implicit final class RichSOAPFactory(val factory: OMFactory) extends AnyVal {

    /**
     * As [[OMFactory.createOMElement(QName, OMContainer)]] will add the new element to the OMContainer and AxiomSoapHeaderBlock
     * are a special case where one wants a SOAPHeaderBlock (ofcourse). Therefore this implicit has been added for the SOAPFactory
     * object.
     * @param qname   The qualified name of the new element
     * @param parent  The parent element for the new element
     * @return        A new OMElement linked with the parent element
     */
    def safeCreateOMElement(qname: QName, parent: OMContainer): OMElement =
      factory match {
        case soapFactory: SOAPFactory =>
          // Created without a parent so nothing is attached before it may be wrapped; the child is
          // added explicitly below.
          val newElement: OMElement = factory.createOMElement(qname)
          val newChild = parent match {
            // Under a SOAP header, the header block is what gets added and returned, not the
            // element created above.
            case _: AxiomSOAPHeader => soapFactory.createSOAPHeaderBlock(newElement)
            case _                  => newElement
          }
          parent.addChild(newChild)
          newChild
        case _ =>
          // A non-SOAP factory cannot make header blocks, so the two-argument form attaches the
          // element directly.
          factory.createOMElement(qname, parent)
      }
  }

  implicit final class RichOMElement(val omElement: OMContainer) extends AnyVal {

    /**
     * As the [[OMElement.addChild()]] does not take into consideration that when you add a child to e.g. a SOAPHeader, that that
     * child should be a SOAPHeaderBlock. When adding a child with [[OMContainer#addChild()]], this implicit checks if the parent
     * element is a SOAPHeader and transforms it into a SOAPHeaderBlock.
     * @param child   The child element to add
     * @param factory The SOAPFactory used for creating the SOAPHeaderBlock element
     */
    def safeAddChild(child: OMElement, factory: SOAPFactory): Unit =
      omElement.addChild(
        omElement match {
          // The factory is used only when the parent is a SOAP header.
          case _: AxiomSOAPHeader => factory.createSOAPHeaderBlock(child)
          case _                  => child
        }
      )
  }

}

package com.dravivo.integration.webservices.publish.handling

import java.io.{ByteArrayInputStream, InputStream}

import com.ctc.wstx.api.WstxInputProperties
import com.ctc.wstx.stax.WstxInputFactory
import com.dravivo.integration.internal.InternalIntegration
import javax.xml.stream.{XMLInputFactory, XMLResolver, XMLStreamReader}

/**
 * Woodstox readers for incoming SOAP requests. External entities are switched off so a request
 * cannot pull in outside files or URLs while it is parsed; any entity or DTD that still gets
 * resolved reads as empty input.
 */
class XMLStreamReaderFactoryImpl(integration: InternalIntegration) extends XMLStreamReaderFactory {

  private val factory = new WstxInputFactory()
  factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, java.lang.Boolean.FALSE)
  private val emptyResolver: XMLResolver = (_: String, _: String, _: String, _: String) => new ByteArrayInputStream(new Array[Byte](0))
  factory.setXMLResolver(emptyResolver)
  // Woodstox consults its own DTD resolver apart from the standard one, so both must be set to the
  // empty resolver.
  factory.setProperty(WstxInputProperties.P_DTD_RESOLVER, emptyResolver)

  override def create(inputStream: InputStream): XMLStreamReader = factory.createXMLStreamReader(inputStream)
}

package com.dravivo.integration.exporter.xml

import com.dravivo.basis.value.DravivoValue
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext
import org.apache.axiom.om.{OMElement, OMFactory}

import scala.collection.mutable

/**
 * Declaration only, so that the request parts built with export mappings compile: the XML export
 * with mappings comes with issue 3, whose XmlExporter replaces this file.
 */
class XmlExporter(integration: InternalIntegration, context: IContext, mappingName: String, factory: OMFactory,
                  namespaces: mutable.Map[String, String], parent: Option[OMElement]) extends AutoCloseable {
  def `export`(value: Option[DravivoValue]): Unit =
    throw new DravivoRuntimeException("Export with mappings is not in this build yet")

  override def close(): Unit = ()
}

package com.dravivo.integration.exporter.json

import com.dravivo.basis.value.DravivoValue
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.exportmappings.ModelExportObjectMappingElement
import com.dravivo.integration.model.microflows.ModelNullValueOption
import com.dravivo.shared.util.stream.StoredByteArrayInputStream
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext

/**
 * Declaration only, for the body of a REST operation call with implicit request handling: the
 * exporter comes with issue 3's mappings, which replace this.
 */
class ImplicitJsonExporter(integration: InternalIntegration, context: IContext, rootMapping: ModelExportObjectMappingElement,
                           nullValueOption: ModelNullValueOption) extends AutoCloseable {
  def exportToStream(value: Option[DravivoValue], shouldValidate: Boolean): StoredByteArrayInputStream =
    throw new DravivoRuntimeException("Export with mappings is not in this build yet")

  override def close(): Unit = ()
}

package com.dravivo.integration.odata.publish.query

import com.dravivo.basis.action.Context
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.odata.{DataAssociation, DataAttribute, DataEntity}
import com.dravivo.integration.odata.publish.representation.ObjectSource
import com.dravivo.systemwideinterfaces.core.IDravivoObject

/** An object at hand (after a change) as the representation reads it. */
class DravivoObjectSource(integration: InternalIntegration, context: Context, entity: DataEntity, obj: IDravivoObject) extends ObjectSource {
  def value(attribute: DataAttribute): Option[Any] = Option(obj.getValue(context, attribute.internalName))

  /** An object at hand is represented without its associated objects. */
  def associated(association: DataAssociation): Option[Seq[ObjectSource]] = None
}

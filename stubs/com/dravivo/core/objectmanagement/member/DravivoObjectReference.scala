// Host stand-in: association members of an object (see README, "Host stand-in").
package com.dravivo.core.objectmanagement.member

import com.dravivo.basis.objectmanagement.DravivoObject
import com.dravivo.core.objectmanagement.DravivoObjectMember
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier}

/** A reference; referenceType is the entity it refers to. */
class DravivoObjectReference(name: String, owner: DravivoObject, val referenceType: String) extends DravivoObjectMember(name, owner)

/** A reference set; referenceType is the entity it refers to. */
class DravivoObjectReferenceSet(name: String, owner: DravivoObject, val referenceType: String) extends DravivoObjectMember(name, owner) {
  def addValue(context: IContext, id: IDravivoIdentifier): Unit = {
    val ids = new java.util.ArrayList[AnyRef](getValue(context).asInstanceOf[java.util.List[AnyRef]])
    ids.add(id)
    setValue(context, ids)
  }
}

/*
 * Pairs a module name with an association name, printed as "module.association" and parsed back
 * from that dotted form.
 */
package com.dravivo.integration.model

import com.dravivo.systemwideinterfaces.DravivoRuntimeException

case class QualifiedAssociationName(moduleName: String, associationName: String) {
  override def toString: String = s"$moduleName.$associationName"
}

object QualifiedAssociationName {
  def apply(qualifiedName: String): QualifiedAssociationName = {
    // Exactly one dot must appear: "A.B" parses, but "A" or "A.B.C" throw.
    qualifiedName.split("\\.").toList match {
      case moduleName :: associationName :: Nil =>
        QualifiedAssociationName(moduleName, associationName)
      case _ =>
        throw new DravivoRuntimeException(s"$qualifiedName is not a valid association identifier.")
    }
  }
}

package com.dravivo.integration.util

import com.dravivo.basis.value.BinaryValue

import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.value.PrimitiveValue
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

object DravivoObjectUtil {
  implicit class RichDravivoObject(val dravivoObject: IDravivoObject) extends AnyVal {
    /**
     * The value of an attribute; None when it is empty.
     */
    def getContent(core: InternalCore, context: IContext, attribute: String): Option[PrimitiveValue] =
      PrimitiveValue(dravivoObject.getValue(context, attribute))

    /** The stored content of a file document, as a binary value. */
    def getFileDocumentContent(core: InternalCore, context: IContext): Option[PrimitiveValue] =
      Option(core.getFileDocumentContent(context, dravivoObject)).map(BinaryValue(_))
  }
}

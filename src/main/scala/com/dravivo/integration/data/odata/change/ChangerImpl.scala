/*
 * Adapts member changes given as name and optional text pairs into the lazily evaluated form the
 * inherited Changer overload takes, then applies them to one object with
 * forceUpdateSystemAttributes off and forceStrict on.
 */
package com.dravivo.integration.data.odata.change

import com.dravivo.basis.action.user.Changer
import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.objectmanagement.DravivoObject
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

class ChangerImpl(val component: LocalComponent, override val logger: ILogNode) extends Changer {
  def changeMembers(context: IContext, mxObject: IDravivoObject, changes: List[(String, Option[String])]): Unit = {
    val lazyChanges = changes.map { case (key, value) =>
        (key, () => {
          value.orNull
        })
      }
    // Throws ClassCastException unless mxObject is a DravivoObject.
    changeMembers(context, mxObject.asInstanceOf[DravivoObject], lazyChanges, forceUpdateSystemAttributes = false, forceStrict = true)
  }
}

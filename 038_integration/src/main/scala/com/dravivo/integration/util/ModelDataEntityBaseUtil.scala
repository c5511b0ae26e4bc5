package com.dravivo.integration.util

import com.dravivo.core.internal.ICore
import com.dravivo.integration.model.webservices
import com.dravivo.integration.model.webservices.ModelDataAttribute
import com.dravivo.integration.util.ModelDataAttributeUtil.RichModelDataAttribute
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject

object ModelDataEntityBaseUtil {

  final implicit class RichModelDataEntityBase(val modelDataEntityBase: webservices.ModelDataEntityBase) extends AnyVal {

    /**
      * @return the key members, either ID, or a list of key attributes that are deemed to be a primary key
      */
    def keyMembers: Either[webservices.ModelSystemIdDataAttribute, Seq[ModelDataAttribute]] = {
      // Expects at least one key member; with none, no case matches and a MatchError is thrown.
      val keyAttributes = this.modelDataEntityBase.childMembers.filter(attr => attr.isKey)

      keyAttributes match {
        // A lone system ID key gives Left; any other key set gives Right, keeping only the plain
        // attributes.
        case Seq(id: webservices.ModelSystemIdDataAttribute) => Left(id)
        case attributes if attributes.nonEmpty => Right(attributes.collect({ case attr: ModelDataAttribute => attr }))
      }
    }

    def hasMetaDataAccess(core: ICore, context: IContext): Boolean = {
      // We can only check entities, not other meta objects
      // TODO: Abstract away getMetaObject-like functions (e.g. getMetaAssociation), or find some superclass
      val metaObject = getMetaObject(core)

      val hasAccess = metaObject.hasMetaDataAccess(context)
      val hasAccessForKeyMembers = keyMembers match {
        case Left(_) => true
        // Each key attribute must be readable in this context, because exposing the key reveals
        // its values.
        case Right(keyMembers) => keyMembers.forall(keyMember => metaObject.getMetaPrimitive(keyMember.attributeName).hasMetaDataAccess(context))
      }

      // Access requires read access to the entity and to every key attribute.
      hasAccess && hasAccessForKeyMembers
    }

    /**
      * @return the IMetaObject corresponding to the Dravivo entity
      */
    def getMetaObject(core: ICore): IMetaObject = {
      core.getMetaObject(modelDataEntityBase.entity)
    }
  }
}

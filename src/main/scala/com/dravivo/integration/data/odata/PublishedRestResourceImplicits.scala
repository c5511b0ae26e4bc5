/*
 * Extends a published REST resource, as an allocation-free value class, with helpers that filter
 * its data entity's children by type and report which change operations its modes permit.
 */
package com.dravivo.integration.data.odata

import com.dravivo.integration.model.rest.{ModelChangeNotSupported, ModelPublishedRestResource}
import com.dravivo.integration.model.webservices.{ModelDataAssociation, ModelDataAttribute}

object PublishedRestResourceImplicits {

  final implicit class RichPublishedRestResource(val resource: ModelPublishedRestResource) extends AnyVal {

    def attributes: IndexedSeq[ModelDataAttribute] = resource.dataEntity.childMembers.collect {
      case x: ModelDataAttribute => x
    }

    def associations: IndexedSeq[ModelDataAssociation] = resource.dataEntity.childMembers.collect {
      case x: ModelDataAssociation => x
    }

    /**
     * Returns the first association, in child order, whose element name equals the given one
     * exactly; no match gives None.
     */
    def association(exposedAssociationName: String): Option[ModelDataAssociation] =
      resource.dataEntity.childMembers.collectFirst {
        case a: ModelDataAssociation if a.getElementName == exposedAssociationName => a
      }

    /**
     * Any mode other than ModelChangeNotSupported counts as allowed.
     */
    def updatable: Boolean = !resource.updateMode.isInstanceOf[ModelChangeNotSupported]

    def insertable: Boolean = !resource.insertMode.isInstanceOf[ModelChangeNotSupported]

    def deletable: Boolean = !resource.deleteMode.isInstanceOf[ModelChangeNotSupported]
  }
}

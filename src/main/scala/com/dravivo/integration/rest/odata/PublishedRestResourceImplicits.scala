/*
 * Adds helpers to published REST resources that sort the child members of the resource's data
 * entity into attributes and associations by their runtime type.
 */
package com.dravivo.integration.rest.odata

import com.dravivo.integration.model.rest.ModelPublishedRestResource
import com.dravivo.integration.model.webservices.{ModelDataAssociation, ModelDataAttribute}

object PublishedRestResourceImplicits {

  final implicit class RichPublishedRestResource(val resource: ModelPublishedRestResource) extends AnyVal {
    def attributes: List[ModelDataAttribute] =
      // Members of any other type are left out, and their order is kept.
      resource.dataEntity.childMembers.toList.collect { case x: ModelDataAttribute => x }

    def associations: List[ModelDataAssociation] =
      resource.dataEntity.childMembers.toList.collect { case x: ModelDataAssociation => x }

    /**
     * Gives the first association whose exposed name matches exactly. It gives None when none
     * matches, even if an attribute has that name.
     */
    def association(exposedAssociationName: String): Option[ModelDataAssociation] =
      resource.dataEntity.childMembers.collectFirst {
        case assoc: ModelDataAssociation if assoc.getExposedName == exposedAssociationName => assoc
      }
  }

}

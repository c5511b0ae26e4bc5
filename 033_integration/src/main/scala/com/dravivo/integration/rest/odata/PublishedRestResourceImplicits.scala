package com.dravivo.integration.rest.odata

import com.dravivo.integration.model.rest.ModelPublishedRestResource
import com.dravivo.integration.model.webservices.{ModelDataAssociation, ModelDataAttribute}

import scala.collection.JavaConverters._

object PublishedRestResourceImplicits {

  /**
   * Extends AnyVal, so the wrapper holds no state of its own; each member rereads the entity's
   * child members.
   */
  final implicit class RichPublishedRestResource(val resource: ModelPublishedRestResource) extends AnyVal {
    def attributes: List[ModelDataAttribute] =
      resource.getDataEntity.getChildMembers.asScala.toList.collect { case x: ModelDataAttribute => x }

    def associations: List[ModelDataAssociation] =
      resource.getDataEntity.getChildMembers.asScala.toList.collect { case x: ModelDataAssociation => x }

    /**
     * If exposed names repeat, the first match wins; None when nothing matches.
     */
    def association(exposedAssociationName: String): Option[ModelDataAssociation] =
      resource.getDataEntity.getChildMembers.asScala.collectFirst {
        case assoc: ModelDataAssociation if assoc.getExposedName == exposedAssociationName => assoc
      }
  }

}

/*
 * Resolves an OData resource path against the published REST resources. The first step picks a
 * resource by its path, and each later step follows a named association to the resource whose
 * entity exposes that association's target. The result is the final resource plus each association
 * crossed, paired with the key of the step it leaves from; any failed lookup yields None.
 */
package com.dravivo.integration.rest.odata.uriparser

import com.dravivo.integration.model.odata.Expression
import com.dravivo.integration.model.odata.ResourcePathStep
import com.dravivo.integration.model.rest.ModelPublishedRestResource
import com.dravivo.integration.model.webservices.ModelDataAssociation

case class ResourcePathEvaluator(resources: Vector[ModelPublishedRestResource]) {

  type TAssociationPaths = Vector[(ModelDataAssociation, Expression)]

  def apply(resourcePath: Seq[ResourcePathStep]): Option[(ModelPublishedRestResource, TAssociationPaths)] = {

    resourcePath match {
      // Only a non-empty List matches, and the head step's key predicate becomes the key paired
      // with the first association.
      case ResourcePathStep(name, keyPredicate) :: tail => {

        getResourceByPath(name)
          .flatMap(resource =>
            constructData(resource, tail, keyPredicate)
              .map { case (res, _, associations) => (res, associations) }
          )

      }
    }

  }

  // Walks the remaining path steps, following each step's association from the previous resource
  // and collecting the associations together with the key of the resource they start from.
  private def constructData(prev: ModelPublishedRestResource, list: List[ResourcePathStep], key: Expression)
    : Option[(ModelPublishedRestResource, Expression, TAssociationPaths)] = {
    // Each step runs only while the accumulator is Some, so one missing association or resource
    // ends the walk as None. For Orders(1)/Customer, the Customer association on Orders is stored
    // with key 1, and Customer becomes the current resource.
    list.foldLeft {
      Some(prev, key, Vector.empty): Option[(ModelPublishedRestResource, Expression, TAssociationPaths)]
    } { (accumulator, step) =>
      {

        accumulator.flatMap {
          case (prevResource, prevKey, acc) =>
            getAssociationFromResource(step.name, prevResource)
              .flatMap(association => {
                // The step's collection navigation becomes the key paired with the next
                // association.
                getResourceByExposedName(association.getExposedItemName).map(resource => {
                  (resource, step.collectionNavigation, acc ++ Vector((association, prevKey)))
                })
              })
        }

      }
    }
  }

  private def getResourceByPath(name: String): Option[ModelPublishedRestResource] = {
    // When several resources share a path, the first one in vector order wins.
    resources.find(r => r.path == name)
  }

  private def getResourceByExposedName(name: String): Option[ModelPublishedRestResource] = {
    resources.find(r => r.dataEntity.exposedName == name)
  }

  private def getAssociationFromResource(exposedAssociationName: String,
                                         resource: ModelPublishedRestResource): Option[ModelDataAssociation] = {

    resource.dataEntity.childMembers.collectFirst {
      case member: ModelDataAssociation if member.getExposedName == exposedAssociationName => member
    }

  }

}

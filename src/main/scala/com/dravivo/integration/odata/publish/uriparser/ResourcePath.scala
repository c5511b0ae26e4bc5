/*
 * Resolves the steps of a parsed OData resource path into a ResourcePath, or a 404 Failure. The
 * first step must match a published entity by its model path; each further step follows an
 * association, by exposed name, from the entity reached so far. Every entity reached must pass the
 * metadata-access check, and a step may only navigate from a path that is singular. The steps run
 * in order inside a Try fold, so the first failing step ends the walk.
 */
package com.dravivo.integration.odata.publish.uriparser

import cats.data.NonEmptyList
import com.dravivo.integration.data.odata.{ODataException, StatusErrorResponse}
import com.dravivo.integration.model.odata._
import com.dravivo.integration.odata.publish.uriparser.ResourcePath.TAssociationPaths
import com.dravivo.integration.util.OptionUtil.RichOption
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.IContext

import scala.util.{Failure, Success, Try}

/**
 * entity is the last entity reached, and associationPath pairs each association followed with the
 * key written on the step before it.
 */
case class ResourcePath(
  entity: DataEntity,
  associationPath: TAssociationPaths,
  isSingular: Boolean,
)

object ResourcePath {
  type TAssociationPaths = Vector[(DataAssociation, Expression)]

  def notFound = Failure(ODataException(StatusErrorResponse.notFound))

  def apply(logger: ILogNode, context: IContext, service: PublishedODataService, resourcePath: NonEmptyList[ResourcePathStep]): Try[ResourcePath] = {
    val ResourcePathStep(name, collectionNavigation) = resourcePath.head

    service.entities.find(_.model.path == name)
      .orFailure(notFound) // 404
      .flatMap(entity => {
        validateResourceHasAccess(logger, context, service, entity)
          .flatMap { _ =>
            constructData(logger, context, service, entity, resourcePath.tail, collectionNavigation)
              .map { case (_, resourcePath) =>
                // If collection navigation is set, for example OfficeSet(12)
                // then entity is singular, no matter if it found or not by PK (12)
                val isSingular = resourcePath.isSingular && (resourcePath.associationPath.nonEmpty || collectionNavigation != EmptyExp)

                resourcePath.copy(isSingular = isSingular)
              }
          }
      })
  }

  private def constructData(logger: ILogNode, context: IContext, service: PublishedODataService, prev: DataEntity, list: List[ResourcePathStep], key: Expression): Try[(Expression, ResourcePath)] = {
    // The fold starts at the head entity with no associations; it counts as singular only when the
    // head step carried a key, as in OfficeSet(12).
    val emptyResourcePath = Try((key, ResourcePath(prev, Vector.empty, key != EmptyExp)))

    list.foldLeft(emptyResourcePath) {
      // OrderItems(123)
      case (accum, ResourcePathStep(currentExposedName, nextKey)) =>

        // For Orders(5)/OrderItems(123), this step adds (OrderItems association, key 5), and 123
        // becomes prevKey for the next step.
        for {
          (prevKey, resourcePath) <- accum

          association <- resourcePath.entity.getAssociationByExposedName(currentExposedName).orFailure(notFound) // 404

          entity <- service.entities.find(_.internalName == association.model.entity).orFailure(notFound) // 404

          // navigation is only allowed from a single entry
          _ <- if (resourcePath.isSingular) Success(true) else notFound // 404

          _ <- validateResourceHasAccess(logger, context, service, entity)

          // Without a key, the step is still singular when the association yields a single result
          // for the target entity.
          isEntry = nextKey != EmptyExp || association.isSingleResult(entity.metaObject)
        } yield (nextKey, ResourcePath(entity, resourcePath.associationPath :+ (association, prevKey), isEntry))
    }
  }

  /**
   * The missing-role case returns the same 404 as an unknown name, so callers cannot tell the two
   * apart; only the warning log records the user.
   */
  private def validateResourceHasAccess(logger: ILogNode, context: IContext, service: PublishedODataService, entity: DataEntity): Try[Boolean] = {
    if (!entity.hasMetaDataAccess(context)) {
      logger.warn(s"User '${context.getSession.getUserName}' tried accessing resource '${entity.model.path}' in service '${service.model.path}' but has no user roles for this resource.")

      notFound // 404
    } else {
      Success(true)
    }
  }
}

/*
 * Applies a batch of add and remove deltas to a set of identifiers, first resolving each delta's
 * resource key to an identifier through RetrieveResource. Every delta is checked against the
 * starting set rather than the running result. All failures are collected, and only a fully valid
 * batch yields the new set.
 */
package com.dravivo.integration.data.odata.change

import cats.data.Validated
import cats.implicits._
import com.dravivo.integration.model.odata.{DataEntity, ResourceKey}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier}

trait ReferenceSetChanger {
  def apply(
      context: IContext,
      oDataEntity: DataEntity,
      currentValue: Set[IDravivoIdentifier],
      changes: Vector[AssociationsDelta]
  ): Validated[String, Set[IDravivoIdentifier]]
}

class ReferenceSetChangerImpl(retrieveResource: RetrieveResource) extends ReferenceSetChanger {

  private def referenceNotFound(key: ResourceKey): String = show"Reference to entity with key $key not found."

  private def keyAlreadyExists(key: ResourceKey): String = show"Reference with key $key already exists."

  def apply(
      context: IContext,
      oDataEntity: DataEntity,
      currentValue: Set[IDravivoIdentifier],
      changes: Vector[AssociationsDelta]
  ): Validated[String, Set[IDravivoIdentifier]] = {
    def createKey(key: ResourceKey): Validated[String, IDravivoIdentifier] = {
      retrieveResource.resourceKeyToMxIdentifier(context, oDataEntity, key)
    }

    changes
      .traverse { change =>
        val maybeKey = change match {
          // The checks use currentValue rather than the result of earlier deltas. So removing and
          // then re-adding one key in the same batch fails the add, while two adds of the same new
          // key both pass.
          case AssociationsDelta.Add(key)    => createKey(key).ensure(keyAlreadyExists(key))(!currentValue.contains(_))
          case AssociationsDelta.Remove(key) => createKey(key).ensure(referenceNotFound(key))(currentValue.contains)
        }
        // Widening to a non-empty list lets traverse go on past a failure and gather every error,
        // not just the first.
        maybeKey.map(key => change -> key).toValidatedNel
      }
      .map { results =>
        results.foldLeft(currentValue) {
          case (set, (delta, identifier)) =>
            delta match {
              case AssociationsDelta.Add(_)    => set + identifier
              case AssociationsDelta.Remove(_) => set - identifier
            }
        }
      }
      .leftMap { errors =>
        // The collected messages are joined with single spaces, in the order of the deltas.
        errors.toList.mkString(" ")
      }
  }

}

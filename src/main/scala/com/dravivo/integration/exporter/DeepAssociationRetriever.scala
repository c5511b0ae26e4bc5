package com.dravivo.integration.exporter

import com.dravivo.basis.component.InternalCore
import com.dravivo.integration.model.collection.IteratorWithCurrent
import com.dravivo.integration.model.mappings.{ModelElementType, ModelObjectMappingElement}
import com.dravivo.integration.model.mappings.ModelObjectHandlingEnum.FIND
import com.dravivo.integration.util.IteratorUtil.RichIterator
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

import scala.annotation.tailrec

/** Retrieves root object associated child objects
  *
  *   Working principles:
  *     - All objects from a batch are processed at once
  *     - Each mapping retrieves its child mappings and corresponding
  *       associated objects itself
  *     - Batch iterators are built as map:[Mapping -> Iterator]
  *     - Unused iterators (find settings) are dismissed
  *
  * @param core
  *   used to retrieve objects
  * @param context
  *   context for the call (user related)
  * @param rootMapping
  *   container level exported mapping
  * @param rootObjects
  *   objects for export
  */
private class DeepAssociationRetriever(
    core: InternalCore,
    context: IContext,
    rootMapping: ModelObjectMappingElement,
    rootObjects: List[IDravivoObject]
) {
  private type Retriever  = IteratorWithCurrent[Map[IDravivoObject, List[IDravivoObject]]]
  private type Retrievers = Map[ModelObjectMappingElement, Retriever]

  private val batchSize         = 100
  private val retrievers        = createRetrievers(List(rootMapping))
  private val bestMappingFinder = new BestMappingFinder(core)

  /** @param mapping
    *   \- entity mapping
    * @return
    *   all associated objects for provided dravivo object and mapping
    */
  def retrieve(mapping: ModelObjectMappingElement)(mxObject: IDravivoObject): List[IDravivoObject] = {
    // Throws NoSuchElementException for a mapping that has no retriever, such as the root mapping
    // or a child that is not FIND.
    val retriever = retrievers(mapping)

    /** Advances through the bulk retrieve results until one of them holds the
      * objects associated with mxObject
      *
      * @param currentResult
      *   retrieved objects (bulk) for one of the batches
      */
    def retrieveChildObjects(
                              currentResult: Option[Map[IDravivoObject, List[IDravivoObject]]]
                            ): List[IDravivoObject] = {
      // Only the current batch and later ones are searched. Each miss advances the shared
      // iterator, which also changes the parent objects that child retrievers read.
      currentResult.flatMap(_.get(mxObject)) match {
        case Some(fromCurrentResult) => fromCurrentResult
        case None if retriever.hasNext => retrieveChildObjects(Option(retriever.next()))
        case _ => Nil
      }
    }

    // If current is null, Option makes it None, so the lookup advances the iterator.
    retrieveChildObjects(Option(retriever.current))
  }

  /** @param mappings
    *   mapping for level processing e.g. List(root)
    * @return
    *   mappings to retrievers map
    */
  @tailrec
  private def createRetrievers(
      mappings: List[ModelObjectMappingElement],
      accumulator: Retrievers = Map.empty
  ): Retrievers = {
    mappings match {
      case Nil => accumulator
      case _ => {
        val current = mappings
          .view
          .flatMap { currentMapping =>
            /** Retrieves parent mapping objects or returns root objects for root mapping
              * @param mapping
              *   \- for which objects are retrieved
              * @return
              *   objects for bulk retrieve
              */
            def mxObjects(mapping: ModelObjectMappingElement): List[IDravivoObject] = {
              // The root mapping has no retriever, so it uses rootObjects. A deeper mapping uses
              // the children in its retriever's current batch, keeping only those whose best
              // mapping is the given node.
              val fromRetriever = accumulator.get(currentMapping)
                .map(_.current.values.flatten.toList)
                .getOrElse(rootObjects)
              fromRetriever
                .filter(mxObject => bestMappingFinder.find(Some(currentMapping), Some(mxObject)).contains(mapping))
            }

            mappedChildren(currentMapping).collect {
              case (child, parent) if child.objectHandling == FIND =>
                child -> batchRetriever(
                  core,
                  context,
                  child,
                  mxObjects(parent)
                )
            }
          }
          .toMap
        // The next level is built from the children just added. Recursion stops at a level with no
        // FIND children.
        createRetrievers(current.keys.toList, accumulator ++ current)
      }
    }
  }

  /** Builds bulk retrieve iterator for deep batch retrieval.
    *
    * @param core
    *   required for bulk retrieval
    * @param context
    *   context for the call (user related)
    * @param mapping
    *   mapping for objects associated with parent objects
    * @param mxObjects
    *   objects to process with batch
    * @return
    *   iterator of bulk retrieve results, one per batch
    */
  private def batchRetriever(
      core: InternalCore,
      context: IContext,
      mapping: ModelObjectMappingElement,
      mxObjects: => List[IDravivoObject]
  ): Retriever = {
    def bulkRetrieve(parentObjects: List[IDravivoObject]): Map[IDravivoObject, List[IDravivoObject]] = {
      core.retrieveBulkByPath(
        context,
        parentObjects,
        mapping.association,
        Option(mapping.entity)
      )
    }
    // Iterator.continually re-reads the by-name mxObjects once the previous groups run out, so
    // after the parent retriever moves to another batch this iterator picks up that batch's
    // objects. For 250 parent objects, one pass gives bulk results for 100, 100 and 50 objects.
    Iterator.continually(mxObjects.grouped(batchSize)).flatten.map(bulkRetrieve).withCurrent
  }

  /** Processes mapping to select its children or mapping which could be used
    * for objects retrieval
    *
    * @param mapping
    *   mapping whose children are selected
    * @return
    *   childrens of a mapping and node mapping used to find them
    */
  private def mappedChildren(mapping: ModelObjectMappingElement): Vector[(ModelObjectMappingElement, ModelObjectMappingElement)] = {
    /** Object mapping children of a mapping */
    def children(mapping: ModelObjectMappingElement): IndexedSeq[ModelObjectMappingElement] = {
      mapping.children.collect {
        case child: ModelObjectMappingElement => child
      }
    }

    /** Identifies choice or inheritance element type */
    def isChoiceOrInheritance(mapping: ModelObjectMappingElement): Boolean = {
      mapping.elementType == ModelElementType.CHOICE || mapping.elementType == ModelElementType.INHERITANCE
    }

    def takeMapped(
                    mappingToProcess: IndexedSeq[(ModelObjectMappingElement, ModelObjectMappingElement)],
                    accumulator: Vector[(ModelObjectMappingElement, ModelObjectMappingElement)] = Vector.empty
                  ): Vector[(ModelObjectMappingElement, ModelObjectMappingElement)] = {
      mappingToProcess match {
        case (head, parent) +: tail => {
          // An element without an entity is looked through: its children replace it and keep the
          // same parent.
          if (head.entity == "")
            takeMapped(children(head).map(_ -> parent) ++ tail, accumulator)
          else if (isChoiceOrInheritance(parent))
            takeMapped(children(head).map(_ -> head) ++ tail, accumulator)
          else
            takeMapped(tail, accumulator :+ (head -> parent))
        }
        case _ => accumulator
      }
    }

    takeMapped(children(mapping).map(_ -> mapping))
  }
}

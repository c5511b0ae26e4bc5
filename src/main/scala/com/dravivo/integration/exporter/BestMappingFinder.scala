package com.dravivo.integration.exporter

import com.dravivo.basis.component.InternalCore
import com.dravivo.integration.model.mappings.{ModelElementType, ModelObjectMappingElement}
import com.dravivo.systemwideinterfaces.core.IDravivoObject

/**
 * The mapping an object is exported with: the mapping itself, or for a choice or inheritance the
 * child mapping of the most specific entity that the object is of (the first child without an
 * object; None when none fits).
 */
class BestMappingFinder(core: InternalCore) {
  def find(mapping: Option[ModelObjectMappingElement], dravivoObject: Option[IDravivoObject]): Option[ModelObjectMappingElement] =
    mapping.flatMap { m =>
      if (m.elementType == ModelElementType.CHOICE || m.elementType == ModelElementType.INHERITANCE) {
        val children = m.children.collect { case child: ModelObjectMappingElement => child }.toList
        dravivoObject match {
          case None => children.headOption
          case Some(o) => findBestMatchingMapping(children, o.getType, None)
        }
      } else Some(m)
    }

  /**
   * A mapping becomes the best so far when the object is of its entity and its entity is of the
   * entity of the best so far.
   */
  @scala.annotation.tailrec
  private def findBestMatchingMapping(mappings: List[ModelObjectMappingElement], entity: String,
                                      best: Option[ModelObjectMappingElement]): Option[ModelObjectMappingElement] = mappings match {
    case candidate :: tail =>
      val better = core.isSubClassOf(candidate.entity, entity) && best.forall(b => core.isSubClassOf(b.entity, candidate.entity))
      findBestMatchingMapping(tail, entity, if (better) Some(candidate) else best)
    case Nil => best
  }
}

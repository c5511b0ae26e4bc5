/*
 * Builds PathExpr values from model entities, attributes, associations or plain strings, and
 * chains them by nesting each one as the innermost subpath of the one before. foldPathExp and both
 * merge overloads all rely on findLast, which rebuilds the chain with copy rather than changing
 * the given nodes.
 */
package com.dravivo.integration.data.uriparser

import com.dravivo.datastorage.xpath.{Expr, PathExpr}
import com.dravivo.integration.model.odata.{DataAssociation, DataAttribute, DataEntity}

object XPathUtils {

  def empty: PathExpr = {
    PathExpr("", Nil, None)
  }

  def nullExp: PathExpr = PathExpr("NULL", Nil, None)

  def idAttribute: PathExpr = PathExpr("ID", Nil, None)

  def association(association: DataAssociation, exp: List[Expr] = Nil, subpath: Option[PathExpr] = None): PathExpr =
    PathExpr(association.internalName.toString, exp, subpath)

  def attribute(attribute: DataAttribute, exp: List[Expr] = Nil, subpath: Option[PathExpr] = None): PathExpr =
    PathExpr(attribute.internalName, exp, subpath)

  def entity(oDataEntity: DataEntity, exp: List[Expr] = Nil, subpath: Option[PathExpr] = None): PathExpr =
    PathExpr(oDataEntity.internalName, exp, subpath)

  def entityFromString(entity: String, exp: List[Expr] = Nil, subpath: Option[PathExpr] = None): PathExpr =
    PathExpr(entity, exp, subpath)

  /**
   * For Vector(a, b, c), c ends up under b, which sits under a; an empty vector gives None.
   */
  def foldPathExp(pathExprs: Vector[PathExpr]) : Option[PathExpr] = pathExprs
    .reduceLeftOption((pathExpr, element) => findLast(pathExpr, element))

  // Appends source to the end of the subpath chain of inTo
  def merge(source : PathExpr, inTo : PathExpr) : PathExpr = findLast(inTo, source)
  def merge(source : PathExpr, inTo : Option[PathExpr]) : PathExpr = inTo match {
    case Some(value) => merge(source, value)
    // With no target, source becomes the whole path as it is.
    case None => source
  }

  // Walks down the subpath chain and attaches element as the innermost subpath
  def findLast(pathExpr: PathExpr, element: PathExpr): PathExpr = pathExpr.subpath match {
    // Each level is copied on the way down, so recursion depth equals the chain length.
    case Some(elem) => pathExpr.copy(subpath = Some(findLast(elem, element)))
    // The element keeps any subpath chain it already carries.
    case None => pathExpr.copy(subpath = Some(element))
  }
}

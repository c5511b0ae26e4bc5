/*
 * Turns a list of expansion paths into one step per distinct first association and resource, each
 * carrying the remaining path tails as a nested Expand.
 */
package com.dravivo.integration.rest.query

import com.dravivo.integration.model.rest.ModelPublishedRestResource
import com.dravivo.integration.model.webservices.ModelDataAssociation

import scala.collection.immutable.List

case class Expand(expansions: List[List[(ModelDataAssociation,ModelPublishedRestResource)]]) {

  def steps: List[(ModelDataAssociation, ModelPublishedRestResource, Expand)] = {
    val directAssociations = expansions.map(_.head).distinct
    (for ((association, resource) <- directAssociations) yield {
      // For paths [[a,b],[a],[c]] this gives steps (a, Expand([[b]])) and (c, Expand([])).
      val rest = expansions.filter(_.head==(association, resource)).map(_.tail).filter(_.nonEmpty)
      (association, resource, Expand(rest))
    })
  }

}

object Expand {

  val empty = new Expand(List())

}

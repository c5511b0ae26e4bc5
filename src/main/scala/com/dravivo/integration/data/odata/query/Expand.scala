package com.dravivo.integration.data.odata.query

import com.dravivo.integration.model.odata.{DataAssociation, DataEntity}

object Expand {
  val empty: Expand = Expand(Nil)
}

case class Expand(expansions: List[List[(DataAssociation, DataEntity)]]) {

  // Groups the expansion paths by their first step; each step carries the remaining non-empty paths below it.
  def steps: List[(DataAssociation, DataEntity, Expand)] = {
    // Every path must be non-empty or head throws; distinct keeps first-seen order, so steps
    // follow input order.
    val directAssociations = expansions.map(_.head).distinct

    directAssociations.map { case (association, oDataEntity) =>
      val rest = expansions.filter(_.head == (association, oDataEntity))
        .map(_.tail).filter(_.nonEmpty)
      (association, oDataEntity, Expand(rest))
    }
  }
}

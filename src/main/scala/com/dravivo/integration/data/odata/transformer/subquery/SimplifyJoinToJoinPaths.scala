package com.dravivo.integration.data.odata.transformer.subquery

private[subquery] object SimplifyJoinToJoinPaths extends (Seq[SimpleJoin] => Seq[Seq[SimpleJoin]]) {
  // Joins whose source is not the target of any other join start a path; the rest are followed from there.
  override def apply(associations: Seq[SimpleJoin]): Seq[Seq[SimpleJoin]] = {
    val (startJoins, otherJoins) = associations.partition { case SimpleJoin(from, _, _) => !associations.exists(_.to == from) }
    // Reversed, so each path lists its joins from the final hop back to the starting join.
    startJoins.map(groupRelated(_, otherJoins).reverse)
  }

  @scala.annotation.tailrec
  private def groupRelated(currentAssociation: SimpleJoin,
                           associations: Seq[SimpleJoin],
                           path: Vector[SimpleJoin] = Vector()): Seq[SimpleJoin] = {
    // Only the first join leaving this join's target is followed, so a branch yields one path.
    associations.find(_.from == currentAssociation.to) match {
      case Some(element) => groupRelated(element, associations, path :+ currentAssociation)
      case None => path :+ currentAssociation
    }
  }
}

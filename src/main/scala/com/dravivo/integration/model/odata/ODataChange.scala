package com.dravivo.integration.model.odata

import cats.Show
import spray.json.JsValue

/** A change of a published entity set: create (Post), update (Patch) or delete one entity. */
case class ODataChange(service: PublishedODataService, entitySetName: String, operation: ChangeOperation)

sealed trait ChangeOperation

/** A change that carries the entity's members as JSON. */
sealed trait ChangeOperationWithBody extends ChangeOperation {
  def body: JsValue

  def preferReturn: PreferReturn

  /** May the body set key members (only on create). */
  def supportsSettingKey: Boolean
}

case class Post(body: JsValue, preferReturn: PreferReturn) extends ChangeOperationWithBody {
  val supportsSettingKey: Boolean = true
}

case class Patch(resourceKey: ResourceKey, body: JsValue, preferReturn: PreferReturn) extends ChangeOperationWithBody {
  val supportsSettingKey: Boolean = false
}

case class Delete(resourceKey: ResourceKey) extends ChangeOperation

/** What the client prefers as the answer to a change (the Prefer header's return=...). */
sealed trait PreferReturn

object PreferReturn {
  case object Minimal extends PreferReturn

  case object Representation extends PreferReturn

  def apply(header: Option[String]): PreferReturn =
    if (header.exists(_.split(',').map(_.trim).contains("return=representation"))) Representation else Minimal
}

/** The key of one entity, as given in parentheses after its entity set. */
case class ResourceKey(keyPredicate: KeyPredicate) {
  def toExpression: Expression = keyPredicate
}

object ResourceKey {
  implicit val show: Show[ResourceKey] = Show.show { key =>
    def value(e: Expression): String = e match {
      case Number(v, _) => v
      case StringLiteral(v) => s"'${v.replace("'", "''")}'"
      case other => other.toString
    }
    key.keyPredicate match {
      case KeyValueList(pairs) => pairs.toList.map(p => s"${p.name}=${value(p.value)}").mkString("(", ",", ")")
      case single => s"(${value(single)})"
    }
  }
}

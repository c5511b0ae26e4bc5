/*
 * Builds the OData feed and entry values from storage rows or objects at hand, reading both
 * through ObjectSource. RowSource reads attribute values and nested association rows out of a
 * storage row. Representation walks an entity: it keeps the readable attributes that the top-level
 * $select allows, plus the keys, and converts each value to a primitive. When associations are
 * published, it adds one link per readable association and recurses along the expand tree to place
 * entries or feeds inline. Each entry's path is the entity set's path followed by the key as the
 * URI writes it.
 */
package com.dravivo.integration.odata.publish.representation

import java.time.Instant
import java.util.Date

import com.dravivo.basis.action.Context
import com.dravivo.basis.value._
import com.dravivo.datastorage.Row
import com.dravivo.integration.data.odata.query.{Expand, ODataQuery}
import com.dravivo.integration.data.odata.{EdmType, Entry, Feed, Link, Property}
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.odata.{DataAssociation, DataAttribute, DataEntity, PublishedODataService}
import com.dravivo.integration.odata.publish.ODataPublishMetrics
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType

/** One object to represent: retrieved as a row, or an object at hand (after a change). */
trait ObjectSource {
  def value(attribute: DataAttribute): Option[Any]

  /** The objects over an association, if they were retrieved. */
  def associated(association: DataAssociation): Option[Seq[ObjectSource]]
}

class RowSource(row: Row) extends ObjectSource {
  def id: Long = row.primaryKey()

  /**
   * An absent column and a null value both give None.
   */
  def value(attribute: DataAttribute): Option[Any] = row.get(attribute.internalName).flatMap(Option(_))

  def associated(association: DataAssociation): Option[Seq[ObjectSource]] =
    // Associated rows sit under the association's name as a List of Rows, and non-Row elements are
    // dropped. Any other value gives None, so the association reads as not retrieved.
    row.get(association.internalName.toString).collect { case rows: List[_] => rows.collect { case r: Row => new RowSource(r) } }
}


/**
 * Turns retrieved objects into the feeds and entries of the OData answer: the attributes the
 * query selects, and a link per association, with the objects inline where $expand asks them.
 */
class Representation(integration: InternalIntegration, service: PublishedODataService, context: Context,
                     metrics: ODataPublishMetrics, query: ODataQuery) {

  /**
   * Each call reads the clock again, so each feed and entry takes the instant at which it was
   * built.
   */
  private def now: String = Instant.now().toString

  def rowSource(entity: DataEntity, row: Row): ObjectSource = new RowSource(row)

  def feed(entity: DataEntity, rows: Seq[Row], count: Option[Long], nextPageInfo: Option[(String, Long)]): Feed =
    Feed(count, entity.model.path, entity.model.path, now, rows.iterator.map(r => entry(entity, new RowSource(r))), nextPageInfo)

  def entry(entity: DataEntity, source: ObjectSource): Entry = entry(entity, source, query.expand, topLevel = true)

  private def entry(entity: DataEntity, source: ObjectSource, expand: Expand, topLevel: Boolean): Entry = {
    val path = s"${entity.model.path}(${key(entity, source)})"
    // $select applies only at the top level; nested expanded entries show every readable
    // attribute, because None passes the forall below.
    val selected = query.contextProjection.filter(_ => topLevel)
    val attributes = entity.attributes.filter(a => a.hasReadAccess(context) &&
      (selected.forall(_.contains(a.exposedName)) || a.model.isKey))
    val content = attributes.map(a => Property(edmType(a), source.value(a).flatMap(primitive(a, _)), a.exposedName))
    // Maps each association that $expand names to its target entity and the expand that remains
    // below it.
    val steps = expand.steps.map { case (association, target, rest) => association -> (target, rest) }.toMap
    val links = if (!query.publishAssociations) Nil else entity.associations.filter(_.hasReadAccess(context)).map { a =>
      // An association whose target entity is not in the service counts as many-valued.
      val single = service.entities.find(_.internalName == a.associatedEntityName).exists(t => a.isSingleResult(t.metaObject()))
      val href = s"$path/${a.exposedName}"
      // Content is placed inline only where $expand names the association and the source holds its
      // objects. A single-valued association with no object gives no inline content instead of a
      // null entry.
      val inline = steps.get(a).flatMap { case (target, rest) =>
        source.associated(a).map { objects =>
          val entries = objects.map(entry(target, _, rest, topLevel = false))
          if (single) Right(entries.headOption.orNull) else Left(Feed(None, a.exposedName, href, now, entries.iterator))
        }.filter(_ != Right(null))
      }
      Link(s"http://schemas.microsoft.com/ado/2007/08/dataservices/related/${a.exposedName}",
        Some(s"application/atom+xml;type=${if (single) "entry" else "feed"}"), Some(a.exposedName), href, inline)
    }
    Entry(path, s"${service.model.namespace}.${entity.exposedName}", now, links.iterator, content.iterator)
  }

  /** The key as the URI writes it: 5, 'text', or Name=value pairs. */
  private def key(entity: DataEntity, source: ObjectSource): String = {
    def literal(a: DataAttribute): String = source.value(a) match {
      // Example: O'Brien becomes 'O''Brien', the quote doubled inside the quoted literal.
      case Some(s: String) => s"'${s.replace("'", "''")}'"
      case Some(v) => v.toString
      case None => "null"
    }
    entity.keyMembers match {
      // An entity keyed by its object id writes the row's primary key. A source that is not a row,
      // such as an object at hand, gets an empty key.
      case Left(_) => source match {
        case r: RowSource => "" + r.id
        case _ => ""
      }
      case Right(Seq(single)) => literal(single)
      // Example: keys Code with value A and Year with value 2020 give Code='A',Year=2020.
      case Right(keys) => keys.map(k => s"${k.exposedName}=${literal(k)}").mkString(",")
    }
  }

  private def edmType(attribute: DataAttribute): EdmType = attribute.primitiveType match {
    // Integer, Long and AutoNumber all map to Int64, and every date-time maps to DateTimeOffset,
    // whatever the service's OData version.
    case PrimitiveType.Integer | PrimitiveType.Long | PrimitiveType.AutoNumber => EdmType.Int64
    case PrimitiveType.Decimal => EdmType.Decimal
    case PrimitiveType.Boolean => EdmType.Boolean
    case PrimitiveType.DateTime => EdmType.DateTimeOffset
    case PrimitiveType.Binary => EdmType.Binary
    case _ => EdmType.String
  }

  /**
   * The value's runtime class decides first: numbers, booleans and dates map by class whatever the
   * attribute's type. An Enum attribute becomes an EnumerationValue only when its value is none of
   * those classes, and anything left unmatched is written as its string form.
   */
  private def primitive(attribute: DataAttribute, value: Any): Option[PrimitiveValue] = (attribute.primitiveType, value) match {
    case (_, n: java.lang.Integer) => Some(LongValue(n.longValue))
    case (_, n: java.lang.Long) => Some(LongValue(n))
    case (_, d: java.math.BigDecimal) => Some(DecimalValue(d))
    case (_, b: java.lang.Boolean) => Some(BooleanValue(b))
    case (_, d: Date) => Some(DateTimeValue(d))
    case (PrimitiveType.Enum, s) => Some(EnumerationValue(EnumerationValue.Key(s.toString)))
    case (_, s: String) => Some(StringValue(s))
    case (_, s: java.io.InputStream) => Some(BinaryValue(s))
    case (_, other) => Some(StringValue(other.toString))
  }
}

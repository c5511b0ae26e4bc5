/*
 * Models parsed feed items as a closed FeedTag family of counts, next-page links and entries,
 * whose properties hold optional text or Long values.
 */
package com.dravivo.integration.data.odata.reader

sealed trait FeedTag
final case class FeedCount(count: Long) extends FeedTag
final case class NextLink(href: String) extends FeedTag

trait EntryProperty {
  val name: String
}

final case class EntryValueProperty(name: String, value: Option[String]) extends EntryProperty
final case class EntryKeyProperty(name: String, value: Option[Long]) extends EntryProperty

/**
 * FeedEntry is itself a FeedTag, so linkEntries can nest entries, counts or links under each name;
 * both fields default to empty.
 */
final case class FeedEntry(
                            properties: Vector[EntryProperty] = Vector(),
                            linkEntries: Map[String, Vector[FeedTag]] = Map()) extends FeedTag

/*
 * Immutable records for a feed of entries; entries carry links and typed properties, and a link
 * can inline a nested Feed or Entry, so the structure is recursive.
 */
package com.dravivo.integration.rest.odata.representation

/**
 * Entries is an Iterator, so it can be read only once, and equality compares iterator references.
 */
case class Feed(
                 count: Option[Long],
                 id: String,
                 title: String,
                 href: String,
                 updateDate: String,
                 entries: Iterator[Entry],
                 nextPageInfo : Option[(String, Long)] = None)

case class Entry(
                  id: String,
                  term: String,
                  updateDate: String,
                  links: Iterator[Link],
                  content: Iterator[Property])

case class Property(
                     edmType : String,
                     value : Option[String],
                     label: String)

/**
 * Inline content is a nested Feed when Left and a single Entry when Right; it defaults to None.
 */
case class Link(
                 rel: String,
                 feedType: Option[String],
                 title: Option[String],
                 href: String,
                 inlineContent: Option[Either[Feed, Entry]] = None)

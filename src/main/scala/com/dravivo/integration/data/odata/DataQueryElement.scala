/*
 * Immutable case classes forming a tree of query results: a feed holds entries, each entry holds
 * links and typed properties, and links can nest further feeds or entries.
 */
package com.dravivo.integration.data.odata

import com.dravivo.basis.value.PrimitiveValue

/**
 * Entries are an Iterator, so they can be traversed only once.
 */
case class Feed(count: Option[Long], title: String, href: String, updateDate: String,
                entries: Iterator[Entry], nextPageInfo: Option[(String, Long)] = None)

case class Entry(entryPath: String, term: String, updateDate: String, links: Iterator[Link], content: Iterator[Property])

case class Property(edmType: EdmType, value: Option[PrimitiveValue], label: String)

/**
 * inlineContent embeds either a whole Feed or a single Entry, which makes the structure recursive.
 */
case class Link(rel: String, feedType: Option[String], title: Option[String],
                href: String, inlineContent: Option[Either[Feed, Entry]] = None)

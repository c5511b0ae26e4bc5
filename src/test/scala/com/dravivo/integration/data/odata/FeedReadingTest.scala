/*
 * Parses OData feeds in Atom for version 3 and JSON for version 4, and compares the tags produced:
 * the count, each entry with its properties and inline or expanded links, and the next link.
 * Entries are sorted before comparing, so the order in which members arrive does not matter.
 */
package com.dravivo.integration.data.odata

import java.io.ByteArrayInputStream

import akka.http.scaladsl.model.MediaTypes
import com.dravivo.integration.data.odata.reader._
import com.dravivo.integration.model.rest.ModelODataVersion
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class FeedReadingTest {
  /**
   * Parses the whole feed into a vector, picks the parser's media type from json, and sorts every
   * entry with sorted.
   */
  private def read(feed: String, version: ModelODataVersion, json: Boolean) =
    FeedParser(Some(if (json) MediaTypes.`application/json` else MediaTypes.`application/atom+xml`), version)
      .parse(new ByteArrayInputStream(feed.getBytes("UTF-8"))).toVector.map(sorted)

  /** JSON members come in no set order. */
  private def sorted(tag: FeedTag): FeedTag = tag match {
    // Sorts properties by name and recurses into the entries of each link.
    case FeedEntry(properties, links) => FeedEntry(properties.sortBy(_.name), links.map { case (k, v) => k -> v.map(sorted) })
    case other => other
  }

  @Test
  def anAtomFeedGivesItsCountEntriesWithInlineLinksAndNextLink(): Unit = {
    val feed =
      """<feed xmlns="http://www.w3.org/2005/Atom" xmlns:m="http://schemas.microsoft.com/ado/2007/08/dataservices/metadata"
        |      xmlns:d="http://schemas.microsoft.com/ado/2007/08/dataservices">
        |  <m:count>12</m:count>
        |  <entry>
        |    <link rel="http://schemas.microsoft.com/ado/2007/08/dataservices/related/Lines" title="Lines"><m:inline><feed>
        |      <entry><content><m:properties><d:Product>Tea</d:Product></m:properties></content></entry>
        |    </feed></m:inline></link>
        |    <content type="application/xml"><m:properties>
        |      <d:ID>7</d:ID><d:Customer m:null="true"/><d:Address><d:City>Oslo</d:City></d:Address>
        |    </m:properties></content>
        |  </entry>
        |  <link rel="next" href="Orders?$skiptoken=7"/>
        |</feed>""".stripMargin
    // The complex Address property yields no entry property, and m:null gives a value of None. The
    // inline Lines feed becomes a link named by its title.
    val expected = Vector(
      FeedCount(12),
      FeedEntry(Vector(EntryValueProperty("Customer", None), EntryValueProperty("ID", Some("7"))),
        Map("Lines" -> Vector(FeedEntry(Vector(EntryValueProperty("Product", Some("Tea"))))))),
      NextLink("Orders?$skiptoken=7"))
    assertEquals(expected, read(feed, ModelODataVersion.ODATA3, json = false))
    // A complex property indented over lines is read alike.
    assertEquals(expected, read(feed.replace("<d:City>", "\n        <d:City>"), ModelODataVersion.ODATA3, json = false))
  }

  @Test
  def aJsonFeedGivesItsCountEntriesWithExpandedMembersAndNextLink(): Unit = {
    val feed = """{"@odata.count": 12, "value": [{"ID": 7, "Customer": null, "Paid": true, "Lines": [{"Product": "Tea"}]}],
                 | "@odata.nextLink": "Orders?$skiptoken=7"}""".stripMargin
    // Scalars come back as text, so 7 reads as "7" and true as "true", and the nested Lines array
    // becomes a link of entries.
    assertEquals(Vector(
      FeedCount(12),
      FeedEntry(Vector(EntryValueProperty("Customer", None), EntryValueProperty("ID", Some("7")), EntryValueProperty("Paid", Some("true"))),
        Map("Lines" -> Vector(FeedEntry(Vector(EntryValueProperty("Product", Some("Tea"))))))),
      NextLink("Orders?$skiptoken=7")), read(feed, ModelODataVersion.ODATA4, json = true))
    // A JSON object without a value member is refused with a RuntimeException.
    assertThrows(classOf[RuntimeException], () => read("""{"count": 1}""", ModelODataVersion.ODATA4, json = true))
  }
}

package com.dravivo.integration.data.odata

import com.dravivo.basis.action.Context
import com.dravivo.integration.data.odata.reader.FeedTag
import com.dravivo.integration.model.odata.ODataQuery

import scala.util.Try

/** Reads the feed that an OData query gives, all its pages. */
trait ODataServiceRepository {
  def retrieveFeed(context: Context, service: ConsumedODataService, query: ODataQuery): Try[Vector[FeedTag]]
}

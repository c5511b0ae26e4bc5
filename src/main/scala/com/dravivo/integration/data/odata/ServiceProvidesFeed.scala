package com.dravivo.integration.data.odata

trait ServiceProvidesFeed {
  /**
    * Instantiates a [[ProvidesFeed]].
    *
    * @param service The consumed OData service.
    * @return The provides feed.
    */
  def fromService(service: ConsumedODataService): ProvidesFeed
}

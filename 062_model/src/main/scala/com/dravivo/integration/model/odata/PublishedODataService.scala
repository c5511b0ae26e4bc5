package com.dravivo.integration.model.odata

import com.dravivo.integration.model.rest.ModelPublishedODataService

/**
 * A published OData service as the request handling sees it: its model document. Only the members
 * that the built callers read.
 */
case class PublishedODataService(model: ModelPublishedODataService)

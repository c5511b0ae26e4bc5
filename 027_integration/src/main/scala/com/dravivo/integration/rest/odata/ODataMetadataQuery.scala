/*
 * Marks a request for a published service's $metadata document; ODataModule matches on this type.
 */
package com.dravivo.integration.rest.odata

import com.dravivo.integration.model.rest.ModelPublishedODataService
import com.dravivo.integration.rest.query.RestQuery

class ODataMetadataQuery(override val service: ModelPublishedODataService) extends RestQuery(service)

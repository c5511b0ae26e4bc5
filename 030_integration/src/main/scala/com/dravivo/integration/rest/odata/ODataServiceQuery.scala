/*
 * Query whose target is a published OData service and nothing more.
 */
package com.dravivo.integration.rest.odata

import com.dravivo.integration.model.integration.ModelPublishedOdataService
import com.dravivo.integration.rest.query.RestQuery

class ODataServiceQuery(override val service: ModelPublishedOdataService) extends RestQuery(service)

/*
 * Passes a published REST resource and its query parameters, empty by default, to DataQuery.
 */
package com.dravivo.integration.rest.odata

import com.dravivo.integration.model.integration.ModelPublishedRestResource
import com.dravivo.integration.rest.DataQuery

class ODataDataQuery(override val resource: ModelPublishedRestResource, parameters: Map[String, String] = Map()) extends DataQuery(resource, parameters)

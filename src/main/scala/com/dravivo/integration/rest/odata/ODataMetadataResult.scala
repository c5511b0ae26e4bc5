/*
 * A RestParseResult that carries only the published OData service, readable through its public
 * service field.
 */
package com.dravivo.integration.rest.odata

import com.dravivo.integration.model.integration.ModelPublishedOdataService
import com.dravivo.integration.rest.RestParseResult

class ODataMetadataResult(val service: ModelPublishedOdataService) extends RestParseResult

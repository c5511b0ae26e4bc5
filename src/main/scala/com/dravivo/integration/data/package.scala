/*
 * Adds to ODataQuery the conversion of its operations into URL-encoded query parameters for a
 * given OData version, and optionally into a form-style request body.
 */
package com.dravivo.integration.data

import com.dravivo.integration.data.odata.QueryOperationsUtil._
import com.dravivo.integration.model.odata.ODataQuery
import com.dravivo.integration.model.rest.ModelODataVersion
import com.dravivo.util.{URLEncoder => DravivoURLEncoder}
import org.apache.http.HttpEntity
import org.apache.http.entity.StringEntity

package object odata {
  implicit class RichODataQuery(self: ODataQuery) {

    def queryParams(
        oDataVersion: ModelODataVersion
    ): Seq[(String, String)] = {
      self.operations.toUriQueryComponent(oDataVersion).map {
        case (name, value) =>
          name -> DravivoURLEncoder.encode(value)
      }.toSeq
    }

    def requestBody(
        oDataVersion: ModelODataVersion,
        useQuerySegment: Boolean
    ): Option[HttpEntity] = {
      if (useQuerySegment) {
        val params = queryParams(oDataVersion)
        // There is no body when there are no parameters. Otherwise the pairs are joined as
        // k=v&k=v, with values already encoded by queryParams.
        Option.when(params.nonEmpty) {
          new StringEntity(params.map { case (k, v) => s"$k=$v" }.mkString("&"))
        }
      } else None
    }

  }
}

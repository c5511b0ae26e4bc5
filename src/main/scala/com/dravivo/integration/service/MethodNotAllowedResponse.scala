/*
 * Builds a 405 error whose Allow header joins each method's upper-cased stringValue with ", ". For
 * example, get and post give "GET, POST", and an empty collection gives an empty header value.
 */
package com.dravivo.integration.service

import com.dravivo.http.HttpHeaders
import com.dravivo.integration.model.services.ModelHttpMethod

case class MethodNotAllowedResponse(resourcePath: String, allowedMethods: Iterable[ModelHttpMethod])
    extends ErrorResponse(code = 405, message = s"Method not allowed '$resourcePath'.",
      headers = new HttpHeaders(Vector("Allow" -> allowedMethods.map(_.stringValue.toUpperCase).mkString(", "))))

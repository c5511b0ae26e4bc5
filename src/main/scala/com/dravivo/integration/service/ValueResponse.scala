/*
 * Carries an optional primitive value with HTTP headers and a status code, defaulting to 200.
 */
package com.dravivo.integration.service

import com.dravivo.http.HttpHeaders
import com.dravivo.integration.model.PrimitiveValue

case class ValueResponse(content: Option[PrimitiveValue],
                         httpHeaders: HttpHeaders = HttpHeaders(),
                         code: Int = 200) extends ResponseType

/*
 * Base class for error outcomes, holding an integer status code, a message and headers that
 * default to HttpHeaders().
 */
package com.dravivo.integration.service

import com.dravivo.http.HttpHeaders

class ErrorResponse(val code: Int, val message: String, val headers: HttpHeaders = HttpHeaders()) extends ResponseType

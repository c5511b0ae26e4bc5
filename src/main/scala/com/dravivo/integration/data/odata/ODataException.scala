/*
 * Wraps an OData status error response as an exception carrying the response's error message; the
 * optional cause is stored as an Option and handed to Exception as null when absent.
 */
package com.dravivo.integration.data.odata

case class ODataException(statusErrorResponse: StatusErrorResponse, cause: Option[Throwable])
    extends Exception(statusErrorResponse.errorResponse.message, cause.orNull)

object ODataException {
    def apply(statusErrorResponse: StatusErrorResponse): ODataException =
        ODataException(statusErrorResponse, None)

    def apply(statusErrorResponse: StatusErrorResponse, cause: Throwable): ODataException =
        ODataException(statusErrorResponse, Some(cause))
}

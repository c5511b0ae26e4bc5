/*
 * Exception with no message, cause or fields, thrown when a host header is absent.
 */
package com.dravivo.integration.internal

class HostHeaderMissingException extends Exception

/*
 * Declares a plain exception type that carries no message, cause or fields of its own.
 */
package com.dravivo.integration.webservices.publish.handling

class CannotBeNullException extends Exception

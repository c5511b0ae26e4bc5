/*
 * Declares an empty abstract class with no members or behaviour.
 */
package com.dravivo.integration.rest

abstract class RestParseResult

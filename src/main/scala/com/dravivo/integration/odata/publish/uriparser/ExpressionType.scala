/*
 * Declares an empty marker trait that is the element type of the sequences
 * `ExpressionTypeResolver.resolve` returns.
 */
package com.dravivo.integration.odata.publish.uriparser

trait ExpressionType

/*
 * An expand item wraps one property path, kept as a sequence of properties.
 */
package com.dravivo.integration.model.odata

case class ExpandItem(propertyPath: Seq[Property]) extends Expression

/*
 * Marker grouping the integer and floating value types under PrimitiveValue.
 */
package com.dravivo.integration.model

trait NumericValue extends PrimitiveValue

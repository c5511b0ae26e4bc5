/*
 * Holds an alias for functions that rewrite one OData expression into another.
 */
package com.dravivo.integration.data.odata.transformer.subquery

import com.dravivo.integration.model
import model.odata.Expression

private[subquery] object TransformType {
  type ComparisonTemplate = Expression => Expression
}

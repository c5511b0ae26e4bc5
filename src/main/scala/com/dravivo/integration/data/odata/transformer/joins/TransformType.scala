/*
 * Holds an alias for functions that rewrite one Expression into another.
 */
package com.dravivo.integration.data.odata.transformer.joins

import com.dravivo.integration.model.odata._

private[joins] object TransformType {
  type ComparisonTemplate = (Expression => Expression)
}

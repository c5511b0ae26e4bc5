/*
 * Expression type that wraps a single PrimitiveType from IMetaPrimitive.
 */
package com.dravivo.integration.odata.publish.uriparser

import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType

case class PrimitiveExpressionType(val primitiveType: PrimitiveType) extends ExpressionType

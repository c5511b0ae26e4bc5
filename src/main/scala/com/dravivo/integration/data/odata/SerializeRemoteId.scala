/*
 * Serializes a remote entity key into OData 4 key text. Each key part becomes a literal chosen by
 * its kind and the attribute's remote type, and is then pretty-printed. A single part is written
 * bare, and several parts are written as comma-separated name=value pairs.
 */
package com.dravivo.integration.data.odata

import com.dravivo.basis.connectionbus.handler.{
  BooleanKeyPart,
  DecimalKeyPart,
  IntegerKeyPart,
  KeyPart,
  LongKeyPart,
  StringKeyPart
}
import com.dravivo.datastorage.oqltree.types.DataTypes
import com.dravivo.integration.model.odata.{BooleanLiteral, Expression, GuidLiteral, StringLiteral, Number => NumberLiteral}
import com.dravivo.integration.model.rest.ModelODataVersion

object SerializeRemoteId {

  private val prettyPrint: Expression => String = (expr: Expression) =>
    new PrettyPrinter(ModelODataVersion.ODATA4).prettyPrint(expr, "")

  def apply(key: Seq[(ODataKeyPart, KeyPart)]): String = {
    key.map {
      case (oDataKeyPart, keyPart) =>
        oDataKeyPart.name -> toExpr(oDataKeyPart, keyPart)
    } match {
      // a single key is written without its name
      case Seq((_, expr)) => prettyPrint(expr)
      // With parts named Id and Code, the result is Id=…,Code=… in key order. An empty key also
      // takes this branch and yields an empty string.
      case multipleKeys => multipleKeys.map {
        case (name, expr) => s"$name=${prettyPrint(expr)}"
      }.mkString(",")
    }
  }

  private def toExpr(oDataKeyPart: ODataKeyPart, keyPart: KeyPart): Expression = {
    keyPart match {
      case BooleanKeyPart(b)    => BooleanLiteral(b)
      case DecimalKeyPart(d)    => NumberLiteral(d.toString, DataTypes.Decimal())
      case IntegerKeyPart(i)    => NumberLiteral(i.toString, DataTypes.Integer)
      case LongKeyPart(l)       => NumberLiteral(l.toString, DataTypes.Long)
      // String keys whose remote type is Guid become GUID literals. This guarded case must come
      // before the plain string case, which would otherwise catch them.
      case StringKeyPart(s) if oDataKeyPart.remoteType == ODataAttribute.RemoteType.Guid =>
        GuidLiteral(s)
      case StringKeyPart(s)     => StringLiteral(s)
    }
  }
}

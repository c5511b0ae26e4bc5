/*
 * OData V3 flavour of the shared query grammar: packrat rules for $inlinecount, substringof, typed
 * numeric and datetime literals and $expand paths, with $query rejected.
 */
package com.dravivo.integration.data.uriparser

import com.dravivo.datastorage.oqltree.types.DataTypes
import com.dravivo.integration.model.odata.Expand.{Item, Path}
import com.dravivo.integration.model.odata._

object ODataV3QueryParser extends ODataQueryParser {

  def inlineCountKey = "$inlinecount"

    lazy val inlineCountValueParser: PackratParser[InlineCount] = "allpages" ^^^ InlineCount(true) | "none" ^^^ InlineCount(false)

    // The first argument, the searched-for part, becomes the left operand.
    lazy val substring: PackratParser[BinaryExp] = ("substringof(" ~> predicate <~ ",") ~ predicate <~ literal(")") ^^ {
      case (part ~ whole) => BinaryExp(BinaryOperations.Substring, part, whole)
    }

    // Long is tried first, so "5L" is not taken as integer 5 with L left over.
    lazy val numeric: PackratParser[Number] = longBigLit | intLit | doubleLit

    lazy val doubleLit: PackratParser[Number] = decimalNumber <~ opt("M" | "m" | "F" | "f" | "D" | "d") ^^ { s => Number(s, DataTypes.Decimal()) }
    // The lookahead leaves "1.5" and "3M" to doubleLit.
    lazy val intLit: PackratParser[Number] = wholeNumber <~ not("."|"M" | "m" | "F" | "f" | "D" | "d")  ^^ { s => Number(s, DataTypes.Integer) }
    lazy val longBigLit: PackratParser[Number] = wholeNumber <~ ("L" | "l") ^^ { s => Number(s, DataTypes.Long) }

    lazy val expandValueParser: PackratParser[Expand] = repsep(expandItem, ",") ^^ { x => Expand(x) }
    // "A/B,C" yields Expand of Item(Path(A,B)) and Item(Path(C)).
    lazy val expandItem: PackratParser[Item] = repsep(property, "/") ^^ { x => Path(x)} ^^ { x => Item(x)  }

    // Offset 9 skips the prefix datetime' and the end drops the closing quote; offset 15 below
    // skips datetimeoffset'.
    lazy val dateTimeLit: PackratParser[DateTime] = ("""datetime'[^']*'+""".r) ^^ { s => DateTime(s.substring(9,s.length-1)) }
    lazy val dateTimeOffsetLit: PackratParser[DateTime] = ("""datetimeoffset'[^']*'+""".r) ^^ { s => DateTime(s.substring(15,s.length-1)) }

    // Always fails, rejecting any $query option.
    lazy val querySegment: PackratParser[Option[QueryOperations]] =
      failure("$query does not exist in ODATA3")
}

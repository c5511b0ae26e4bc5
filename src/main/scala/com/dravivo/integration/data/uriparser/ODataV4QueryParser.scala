/*
 * Extends the shared OData query parser with version 4 syntax: a boolean `$count`, `contains(...)`
 * as a substring test, long versus decimal numbers, expand items with nested options, date and
 * date-time-offset literals, and a query segment after "?".
 */
package com.dravivo.integration.data.uriparser

import com.dravivo.datastorage.oqltree.types.DataTypes
import com.dravivo.integration.data.odata.serialization.DateTimeOffsetParser.{yearMonthDay, _}
import com.dravivo.integration.model.odata.Expand.Path
import com.dravivo.integration.model.odata._

object ODataV4QueryParser extends ODataQueryParser {

  def inlineCountKey = "$count"
  lazy val inlineCountValueParser: PackratParser[InlineCount] = booleanLit ^^ { case t => InlineCount(t.value) }

  lazy val substring: PackratParser[BinaryExp] =
    ("contains(" ~> predicate <~ ",") ~ predicate <~ ")" ^^ {
      // Arguments are swapped, so contains(Name,'ab') becomes Substring('ab', Name).
      case whole ~ part => BinaryExp(BinaryOperations.Substring, part, whole)
    }

  /**
   * longLit goes first; its not(".") makes "3.5" fail there and fall through to doubleLit.
   */
  lazy val numeric: PackratParser[Number] = longLit | doubleLit
  lazy val doubleLit: PackratParser[Number] = decimalNumber ^^ { case x => Number(x, DataTypes.Decimal()) }
  lazy val longLit: PackratParser[Number] = wholeNumber <~ not(".") ^^ { case x => Number(x, DataTypes.Long) }

  lazy val expandValueParser: PackratParser[Expand] = {
    def expandPath: PackratParser[Path] = repsep(property, "/") ^^ {
      case p => Path(p)
    }
    // Nested options sit in parentheses, separated by ";", each a select or an expand.
    def expandOptionList = "(" ~> repsep(
      select ^^ { case t => Expand.NestedSelect(t) } |
        expand ^^ { case t => Expand.NestedExpand(t) }, ";") <~ ")"
    // An item without parentheses gets an empty option list.
    def expandItem: PackratParser[Expand.Item] = (expandPath ~ opt(expandOptionList)) ^^ { case path ~ options => Expand.Item(path, options.toList.flatten) }
    repsep(expandItem, ",") ^^ {case t => Expand(t)}
  }

  private val fractionalSeconds = "[0-9]{1,12}"
  val dateTimeLit: PackratParser[DateTime] = regex(yearMonthDay.r) ^^ { case t => DateTime(t) }
  /**
   * Seconds and fraction are optional, but a "Z" or signed hour:minute offset is required.
   */
  val dateTimeOffsetLit: PackratParser[DateTime] = regex((
    s"($yearMonthDay)T($hour):($zeroTo59)(:$zeroTo59(\\.$fractionalSeconds)?)?" +
      s"(Z|(($signPattern)($hour):($zeroTo59)))").r ) ^^ { case t => DateTime(t) }

  /**
   * Input without a leading "?" yields None.
   */
  lazy val querySegment: PackratParser[Option[QueryOperations]] = opt( "?" ~> queryOperationDef)

}

/*
 * Renders query operations as OData query-option name/value pairs for a given OData version. The
 * implicit value class adds toUriQueryComponent to QueryOperations. Each option that is present
 * gives one pair, always in the order $filter, $select, $expand, $orderby, $top, $skip, then the
 * count option. Absent options are dropped by the final flatten.
 */
package com.dravivo.integration.data.odata

import com.dravivo.integration.model.odata._
import com.dravivo.integration.model.rest.ModelODataVersion

object QueryOperationsUtil {
  implicit class RichQueryOperations(val operations: QueryOperations) extends AnyVal {
    /** The query options, printed for the service's OData version (not yet URL-encoded). */
    def toUriQueryComponent(version: ModelODataVersion): Iterable[(String, String)] = {
      val printer = new PrettyPrinter(version)
      def selectItem(item: SelectItem): String = item match {
        case p: Property => p.value
        // A navigation select item is printed as a slash-joined path: Orders followed by Id gives
        // "Orders/Id".
        case NavigationPropertySelectItem(p, next) => p.value + next.map("/" + selectItem(_)).getOrElse("")
      }
      Seq(
        operations.filter.map(f => "$filter" -> printer.prettyPrint(f.exp)),
        operations.select.map(s => "$select" -> s.items.map(selectItem).distinct.mkString(",")),
        operations.expand.map(e => "$expand" -> e.expandItems.map(_.propertyPath.map(_.value).mkString("/")).mkString(",")),
        operations.orderBy.map(o => "$orderby" -> o.items.map(i => printer.prettyPrint(i.exp) + (if (i.isAscending) " asc" else " desc")).mkString(",")),
        operations.top.map(t => "$top" -> t.value.toString),
        operations.skip.map(s => "$skip" -> s.value.toString),
        operations.inlineCount.filter(_.allPages).map(_ =>
          if (version == ModelODataVersion.ODATA4) "$count" -> "true" else "$inlinecount" -> "allpages")
      ).flatten
    }
  }
}

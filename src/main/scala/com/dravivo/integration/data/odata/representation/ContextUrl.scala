package com.dravivo.integration.data.odata
package representation

import com.dravivo.integration.model.odata.{DataEntity, NavigationPropertySelectItem, Property, Select, SelectItem}

/**
 * The OData 4 context URL of an answer: the service's $metadata, then the entity set, the selected
 * members if $select narrows them, and /$entity for a single entity.
 */
case class ContextUrl(serviceRoot: String, entity: DataEntity, isEntry: Boolean, projection: Option[ContextUrl.SelectList] = None) {
  override def toString: String =
    s"$serviceRoot$$metadata#${entity.model.path}${projection.fold("")(_.mkString("(", ",", ")"))}${if (isEntry) "/$entity" else ""}"
}

object ContextUrl {
  type SelectList = Seq[String]

  def projection(select: Option[Select]): Option[SelectList] = select.map(_.selectClause.map(path))

  private def path(item: SelectItem): String = item match {
    case Property(value, _) => value
    case NavigationPropertySelectItem(Property(value, _), next) => next.fold(value)(n => s"$value/${path(n)}")
  }
}

/**
 * Where an answer is written for: the OData root URL (application root and odata/), the service's
 * path below it, how much control information is asked, and the answer's context URL for the
 * service root.
 */
case class ODataResponseContext(baseUri: String, servicePath: String, metadata: ControlInformation,
                                contextUrlFor: String => ContextUrl) {
  def baseServiceUri: String = s"${baseUri.stripSuffix("/")}/${servicePath.stripSuffix("/")}/"

  def contextUrl: Option[String] =
    Option.when(metadata > ControlInformation.NoMetadata)(contextUrlFor(baseServiceUri).toString)
}

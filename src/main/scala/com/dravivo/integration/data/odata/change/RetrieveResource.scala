/*
 * Finds one stored row for an OData entity from its resource key by turning the key into an XPath
 * predicate and running a query capped at one result. The two public methods share that lookup.
 * One converts the row to a full object with associations loaded. The other keeps only the row's
 * primary key and entity name as an identifier. A key that cannot be unparsed and a key that
 * matches nothing both give the same not-found message.
 */
package com.dravivo.integration.data.odata.change

import com.dravivo.basis.objectmanagement.DravivoIdentifier
import com.dravivo.datastorage.utils.Converters
import com.dravivo.datastorage.xpath.MxPathQuery
import com.dravivo.datastorage.{DataStorageExt, Row}
import com.dravivo.integration.data.`internal`.InternalIntegrationDataShared
import com.dravivo.integration.data.uriparser.{ODataUriUnparser, XPathUtils}
import com.dravivo.integration.model.odata.{DataEntity, ResourceKey}
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core._
import com.dravivo.datastorage.xpath.PathExpr
import cats.data.Validated
import cats.syntax.all._

trait RetrieveResource {

  def retrieveObjectByResourceKey(
      context: IContext,
      entity: DataEntity,
      resourceKey: ResourceKey
  ): Validated[String, IDravivoObject]

  def resourceKeyToMxIdentifier(
      context: IContext,
      entity: DataEntity,
      resourceKey: ResourceKey
  ): Validated[String, IDravivoIdentifier]
}

class RetrieveResourceImpl(integration: InternalIntegrationDataShared, logger: ILogNode) extends RetrieveResource {
  override def retrieveObjectByResourceKey(
      context: IContext,
      entity: DataEntity,
      resourceKey: ResourceKey
  ): Validated[String, IDravivoObject] = {
    retrieveByResourceKey(context, entity, resourceKey, retrieveAssociations = true)
      .map(row => integration.dataStorageConverters.asDravivoObject(context, row))
  }

  override def resourceKeyToMxIdentifier(
      context: IContext,
      entity: DataEntity,
      resourceKey: ResourceKey
  ): Validated[String, IDravivoIdentifier] = {
    // Associations are skipped here because only the primary key and entity name are read from the
    // row.
    retrieveByResourceKey(context, entity, resourceKey, retrieveAssociations = false)
      .map(row => new DravivoIdentifier(row.primaryKey(), row.entityName()))
  }

  private def retrieveByResourceKey(
      context: IContext,
      oDataEntity: DataEntity,
      resourceKey: ResourceKey,
      retrieveAssociations: Boolean
  ): Validated[String, Row] = {
    ODataUriUnparser
      .unparseKeyPredicate(integration.core, logger, resourceKey.toExpression, oDataEntity)
      .leftMap(_ => resourceNotFoundMessage(resourceKey))
      .andThen { expression =>
        val xPath = XPathUtils.entity(oDataEntity, List(expression))
        val queryResult = executeXPathQuery(
          integration.dataStorage,
          context,
          xPath,
          retrieveAssociations
        )
        Validated.fromOption(queryResult, resourceNotFoundMessage(resourceKey))
      }
  }

  private def executeXPathQuery(
      dataStorage: DataStorageExt,
      context: IContext,
      xPathQuery: PathExpr,
      retrieveAssociations: Boolean
  ): Option[Row] = {
    // Passing None builds the query text from the path expression alone.
    val xPathQueryString = new MxPathQuery(None, xPathQuery).toString

    // Together with limit(1), nextOption yields at most the first matching row, or None when
    // nothing matches, which the caller turns into the not-found message.
    dataStorage.query(Converters.asExecutionContext(context), xPathQueryString)
      .retrieveAllAssociations(retrieveAssociations)
      .limit(1)
      .limitXPath()
      .withStream(_.nextOption())
  }

  private def resourceNotFoundMessage(resourceKey: ResourceKey): String =
    show"Entity with key '$resourceKey' not found."

}

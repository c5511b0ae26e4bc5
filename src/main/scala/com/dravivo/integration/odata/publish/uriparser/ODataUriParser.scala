/*
 * Turns a parsed OData query path into an ODataQuery by resolving the resource path to an entity
 * and its associations, validating the tree, and pairing an unparser with the service's publish
 * associations. The enclosing Try turns any exception along the way into a Failure.
 */
package com.dravivo.integration.odata.publish.uriparser

import com.dravivo.basis.component.InternalCore
import com.dravivo.integration.data.odata.query.ODataQuery
import com.dravivo.integration.data.uriparser.ODataUriUnparser
import com.dravivo.integration.model.odata.ODataQueryPath
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.IContext

import scala.util.Try

object ODataUriParser {
  def apply(oDataAst: ODataQueryPath, core: InternalCore, logger: ILogNode, context: IContext): Try[ODataQuery] = {
    Try {
      val resourcePath = oDataAst.resourcePath
      // The call to get rethrows a failed resolution, so the caller receives it as a Failure.
      val ResourcePath(entity, associations, isEntry) = ResourcePath(logger, context, oDataAst.service, resourcePath).get
      // The key predicate comes from the last path segment; an empty path makes last throw, which
      // also ends in a Failure.
      val resourceKeyPredicate = resourcePath.last.collectionNavigation

      val validator = new AstValidator(core, context, logger, new ExpressionTypeResolverImpl(oDataAst.service))
      validator.validate(oDataAst)

      val unparser = new ODataUriUnparser(core, logger, context, oDataAst.service, entity, resourceKeyPredicate, associations)
      // The path's segment count is passed alongside the AST.
      ODataQuery(oDataAst.service, entity, unparser, oDataAst, oDataAst.service.model.publishAssociations, resourcePath.length, isEntry)
    }
  }
}

/*
 * Translates parsed OData URI parts (key predicate, association chain, $filter, $select, $expand,
 * $orderby, paging) into XPath expression trees. The companion object turns key predicates into
 * equality or not-null BinaryExprs joined by "and", reporting bad keys as NotFound through
 * Validated. The class is built with a root entity, its key predicate and an association chain,
 * and assembles a MxPathQuery in unparseToXpath. Filter and order expressions are matched by
 * extractor objects into State computations that carry lambda variable bindings, run from an empty
 * map. Member lookups go through getFullMemberName, which throws a BadRequest ODataException for
 * unknown or unreadable members.
 */
package com.dravivo.integration.data.uriparser

import akka.http.scaladsl.model.StatusCodes._
import cats.data.NonEmptyList
import cats.data.State
import cats.data.Validated
import cats.implicits._
import com.dravivo.basis.component.InternalCore
import com.dravivo.datastorage.QueryBuilder
import com.dravivo.datastorage.oqltree.types.DataTypes
import com.dravivo.datastorage.xpath._
import com.dravivo.integration.data.odata.ODataException
import com.dravivo.integration.data.odata.ODataUtil._
import com.dravivo.integration.data.odata.StatusErrorResponse
import com.dravivo.integration.model.odata.BinaryOperations.{BinaryOperation, _}
import com.dravivo.integration.model.odata.Expand.{NestedExpand, NestedSelect}
import com.dravivo.integration.model.odata.OperationToXPathString._
import com.dravivo.integration.model.odata._
import com.dravivo.integration.util.IteratorUtil._
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType

import scala.annotation.tailrec

object ODataUriUnparser {

  /**
   * Matches the predicate against the entity's key members: Left holds the system id attribute,
   * Right holds the key attributes. Valid(None) means no key constraint applies; Invalid carries a
   * NotFound ODataException.
   */
  def unparseKeyPredicateAcceptMissingValue(
      core: InternalCore,
      logger: ILogNode,
      keyPredicate: Expression,
      oDataEntity: DataEntity
  ): Validated[ODataException, Option[BinaryExpr]] = {

    def combinePredicates: NonEmptyList[BinaryExpr] => BinaryExpr =
      // reduceLeft nests to the left, so predicates a, b, c become and(and(a, b), c); a single
      // predicate is returned unchanged.
      predicates => predicates.reduceLeft(BinaryExpr("and", _, _))

    def binaryExpressionForMxId(value: String): Validated[ODataException, Option[BinaryExpr]] =
      // The value is only converted with toLong after verifyValidIdentifier succeeds; the
      // identifier result itself is discarded.
      verifyValidIdentifier(core, value, logger).map(_ => createBinaryExpr(XPathUtils.idAttribute, value.toLong).some)

    // Valid holds the empty difference; for required {A, B} and provided {A} the result is
    // NotFound with "Missing values for keys: B".
    def validateNoMissingKeys(
        requiredKeys: Set[String],
        providedKeys: Set[String]
    ): Validated[ODataException, Set[String]] = {
      (requiredKeys -- providedKeys)
        .valid[String]
        .ensureOr(missingKeys => s"Missing values for keys: ${missingKeys.mkString(", ")}")(_.isEmpty)
        .leftMap(message => resourceNotFound(message))
    }

    (keyPredicate, oDataEntity.keyMembers) match {
      // A bare number such as (5) against an id-keyed entity is compared with the id attribute.
      case (number: Number, Left(_)) =>
        binaryExpressionForMxId(number.value)

      // A single named pair such as (ID=5) is accepted only when the name equals the id
      // attribute's exposed name.
      case (KeyValueList(NonEmptyList(KeyValuePair(key, number: Number), Nil)), Left(idAttribute))
          if key == idAttribute.exposedName =>
        binaryExpressionForMxId(number.value)

      // Only Integer or Long numbers match a single key attribute here; other numbers fall through
      // to the later cases.
      case (number: Number, Right(Seq(attr)))
          if number.dataType == DataTypes.Integer || number.dataType == DataTypes.Long =>
        createBinaryExpr(XPathUtils.attribute(attr), number.value).some.valid

      case (literal: StringLiteral, Right(Seq(attr))) =>
        createBinaryExpr(XPathUtils.attribute(attr), literal.unescapedValue).some.valid

      // Composite keys must name exactly the key attributes: missing names give a message listing
      // them, and extra names give the generic invalid-key error.
      case (KeyValueList(keyValueList), Right(keyAttributes)) =>
        val providedKeys = keyValueList.map(_.name).iterator.toSet
        val requiredKeys = keyAttributes.map(_.exposedName).toSet
        validateNoMissingKeys(requiredKeys, providedKeys)
          .ensure(resourceNotFound(keyPredicate))(_ => (providedKeys -- requiredKeys).isEmpty)
          .as {
            // as swaps the validated set for the traversal result; traverse yields None if any
            // single pair fails createKeyExpr.
            keyValueList
              .traverse {
                createKeyExpr(_, oDataEntity)
              }
          }
          .andThen {
            // A None from the traversal becomes NotFound; otherwise (OrderId=1,Line=2) becomes
            // and(OrderId = 1, Line = 2).
            _.map(combinePredicates)
              .map(_.some)
              .toValid(resourceNotFound(keyPredicate))
          }

      // Any other predicate on an attribute-keyed entity (for example an empty one) only requires
      // each key attribute to be non-empty; no key attributes gives None.
      case (_, Right(attrs)) =>
        NonEmptyList
          .fromFoldable(attrs.map(attr => createNotNullExpr(XPathUtils.attribute(attr))))
          .map(combinePredicates)
          .valid

      // An id-keyed entity with a predicate that is neither form above gets no key constraint.
      case (_, _) =>
        None.valid
    }
  }

  /**
   * Expresses "has a value" as inequality with the empty literal.
   */
  def createNotNullExpr(expr: PathExpr): BinaryExpr = {
    BinaryExpr("!=", expr, LiteralExpr.empty)
  }

  /**
   * Strict form of the lenient method: a Valid(None) result is turned into NotFound as well.
   */
  def unparseKeyPredicate(
      core: InternalCore,
      logger: ILogNode,
      keyPredicate: Expression,
      oDataEntity: DataEntity
  ): Validated[ODataException, BinaryExpr] =
    unparseKeyPredicateAcceptMissingValue(core, logger, keyPredicate, oDataEntity)
      .andThen(_.toValid(resourceNotFound(keyPredicate)))

  private def resourceNotFound(expression: Expression): ODataException =
    // KeyPredicate values are shown through ResourceKey; any other expression falls back to
    // toString.
    resourceNotFound(s"Invalid key ${expression match {
      case keyPredicate: KeyPredicate =>
        ResourceKey(keyPredicate).show
      case _ => expression.toString
    }} was provided")

  private def resourceNotFound(message: String): ODataException =
    ODataException(StatusErrorResponse(NotFound, message))

  /**
   * Looks the name up among all attributes by exposed name and builds the path from the internal
   * name. Numbers match only Decimal, Integer or Long attributes, string literals only String
   * attributes; any other pairing or unknown name yields None.
   */
  protected def createKeyExpr(keyValuePair: KeyValuePair, oDataEntity: DataEntity): Option[BinaryExpr] = {
    val exposedNameToTypeMapping = oDataEntity.attributes.map(attr => attr.exposedName -> attr).toMap
    (exposedNameToTypeMapping.get(keyValuePair.name) tupleLeft keyValuePair.value)
      .collect {
        case (number: Number, attribute: DataAttribute)
            if PartialFunction.cond(attribute.valueType) {
              case primitive: PrimitiveValue =>
                Seq(PrimitiveType.Decimal, PrimitiveType.Integer, PrimitiveType.Long)
                  .contains(primitive.primitiveType)
            } =>
          // A value of "5" with Integer type becomes 5L; "2.5" with another numeric type becomes
          // BigDecimal(2.5).
          attribute.internalName -> (if (number.dataType == DataTypes.Integer || number.dataType == DataTypes.Long)
                                       number.value.toLong
                                     else BigDecimal(number.value))
        case (literal: StringLiteral, attribute: DataAttribute)
            if PartialFunction.cond(attribute.valueType) {
              case primitive: PrimitiveValue => primitive.primitiveType == PrimitiveType.String
            } =>
          attribute.internalName -> literal.unescapedValue
      }
      .map { case (internalName, value) => createBinaryExpr(XPathUtils.entityFromString(internalName), value) }
  }

  /**
   * Builds an equality comparison of the path with the value wrapped as a literal.
   */
  def createBinaryExpr[T](expr: PathExpr, value: T): BinaryExpr = {
    BinaryExpr("=", expr, LiteralExpr(value))
  }
}

/**
 * associations lists navigation steps, each paired with the key constraint for the entity that
 * contains that association.
 */
class ODataUriUnparser(
    core: InternalCore,
    logger: ILogNode,
    context: IContext,
    service: PublishedODataService,
    entity: DataEntity,
    keyPredicate: Expression,
    associations: Vector[(DataAssociation, Expression)]
) {
  import ODataUriUnparser._

  /**
   * Maps lambda variable names bound by any(...) to the path they stand for and the entity they
   * range over.
   */
  type Variables = Map[String, (PathExpr, DataEntity)]
  /**
   * Each unparsed expression is a State over the bindings, so nested lambdas can add variables
   * while the expression is built.
   */
  type VariableContext = State[Variables, _ <: Expr]

  /**
   * Predicates are applied to the root entity in this order: key constraint, filter, association
   * constraint, each only when present.
   */
  def unparseToXpath(queryOperations: QueryOperations): MxPathQuery = {

    val predicate = unparseAsKeyPredicate(keyPredicate, entity)

    val associationsXpath: Option[PathExpr] = unparseAssociations()

    val operatorsXpath: Option[Expr] =
      queryOperations.filter.map { e =>
        // result runs the State from an empty binding map, so a filter never sees variables from
        // earlier evaluations.
        result(ODataExpression(e))
      }

    val baseQuery =
      XPathUtils.entity(entity, predicate.toList ++ operatorsXpath ++ associationsXpath)

    MxPathQuery(None, baseQuery)
  }

  private def unparseAsKeyPredicate(
      keyPredicate: Expression,
      entity: DataEntity
  ): Option[BinaryExpr] = {
    // Unwraps the Validated with get so callers work with a plain Option.
    unparseKeyPredicateAcceptMissingValue(core, logger, keyPredicate, entity).get
  }

  /**
   * Each step becomes association/ContainingEntity[key], and the steps are passed to foldPathExp
   * in reverse order.
   */
  private def unparseAssociations(): Option[PathExpr] =
    XPathUtils.foldPathExp(
      associations.reverse.map {
        case (association, constraint) =>
          val entity = association.containingEntity(service)
          XPathUtils.association(
            association,
            subpath = Some(XPathUtils.entity(entity, unparseAsKeyPredicate(constraint, entity).toList))
          )
      }
    )

  /**
   * No $select gives an empty list; otherwise each resolved path is rendered with toString.
   */
  def selection(select: Option[Select], expand: Option[Expand]): List[String] = {
    select.toList
      .flatMap {
        selection(_, expand)
      }
      .map(_.toString)
  }

  /**
   * Combines the top-level select clause with selects nested inside $expand, rebuilding each
   * expanded chain as nested select items resolved from the root entity.
   */
  def selection(
      select: Select,
      expand: Option[Expand]
  ): Seq[PathExpr] = {

    // Flattens a (nested) select item into the chain of properties it walks through
    def flattenSelectItem(selectItem: SelectItem, acc: Seq[Property] = Seq.empty): Seq[Property] = {
      // For A/B/C expressed as nested items the result is Seq(A, B, C); a navigation item without
      // a child ends the chain at itself.
      selectItem match {
        case property: Property => acc.appended(property)
        case NavigationPropertySelectItem(navigationProperty, maybeSelectItem) =>
          val withCurrent = acc.appended(navigationProperty)
          maybeSelectItem.fold(withCurrent)(flattenSelectItem(_, withCurrent))
      }
    }

    // Collects the property chains of all selects nested in the expand items
    def untangleNestedSelects(
        expandItems: Seq[Expand.Item],
        trace: Seq[Property] = Seq.empty
    ): Seq[Seq[Property]] = {
      expandItems.flatMap {
        case Expand.Item(path, expandOptions) =>
          // The trace carries the expand path from the root, so nested selects are expressed
          // relative to the root entity.
          val withCurrentStep = trace.appendedAll(path.propertyPath)
          val selects = expandOptions
            .collect {
              case NestedSelect(nested) => nested
            }
            .flatMap {
              _.selectClause
            }
            .map { current =>
              withCurrentStep.appendedAll(flattenSelectItem(current))
            }

          // Nested expands recurse with the extended trace; their selects follow this item's own
          // selects.
          val allNested = expandOptions.collect {
            case NestedExpand(nested) => nested.items
          } flatMap { untangleNestedSelects(_, withCurrentStep) }

          selects.appendedAll(allNested)
      }
    }

    val untangled = expand.map(_.items).map(untangleNestedSelects(_)).getOrElse(Nil).flatMap {
      // reduceRightOption rebuilds Seq(A, B, C) as A with child B with child C; an empty chain
      // produces nothing.
      _.reduceRightOption[SelectItem]((value, item) => NavigationPropertySelectItem(value, item.some))
    }

    select.selectClause
      .appendedAll(untangled)
      .map { selection(entity, _) }
  }

  /**
   * Nested selects descend into the entity whose internal name matches the association path's
   * subpath identifier; an unknown entity drops the sub-selection, and a member with no subpath
   * ignores it.
   */
  private def selection(selectResource: DataEntity, selectItem: SelectItem): PathExpr = {
    selectItem match {
      case property: Property =>
        getFullMemberName(selectResource, property.value)

      case NavigationPropertySelectItem(Property(value, _), None) =>
        getFullMemberName(selectResource, value)

      case NavigationPropertySelectItem(Property(value, _), Some(subSelect)) =>
        val expr = getFullMemberName(selectResource, value)
        expr.subpath match {
          case Some(subPath) =>
            val subIdentifier = subPath.identifier
            val subResource = service.entities.find(_.internalName == subIdentifier)
            val newSubPath = subPath.copy(subpath = subResource.map(selection(_, subSelect)))
            expr.copy(subpath = Some(newSubPath))
          case None =>
            expr

        }
    }
  }

  /**
   * Members are found by exposed name and must grant read access; a missing member and one without
   * read access both give the same BadRequest.
   */
  private def getFullMemberName(
      entity: DataEntity,
      exposedMemberName: String,
      associationWithId: Boolean = false
  ): PathExpr = {
    val maybeDataMember = entity.members.find(_.exposedName == exposedMemberName)
    maybeDataMember match {
      case Some(dataMember) if dataMember.hasReadAccess(context) =>
        dataMember match {
          case _: DataSystemId =>
            XPathUtils.idAttribute
          case attribute: DataAttribute =>
            XPathUtils.attribute(attribute)
          // With associationWithId the path continues to the target entity's id, so filters and
          // ordering compare associations by id.
          case association: DataAssociation if associationWithId =>
            XPathUtils.association(
              association,
              subpath = Some(
                XPathUtils.entityFromString(association.model.entity, subpath = Some(XPathUtils.idAttribute))
              )
            )
          case association: DataAssociation =>
            XPathUtils.association(
              association,
              subpath = Some(XPathUtils.entityFromString(association.model.entity))
            )
        }
      case _ =>
        throw ODataException(
          StatusErrorResponse(BadRequest, s"Could not map '$exposedMemberName' to attribute or association.")
        )
    }
  }

  /**
   * Missing $top gives -1.
   */
  def top(ops: QueryOperations): Long = ops.top.fold(-1L)(_.p)

  /**
   * Missing $skip gives 0.
   */
  def skip(ops: QueryOperations): Long = ops.skip.fold(0L)(_.p)

  /**
   * Missing $inlinecount gives false.
   */
  def inlineCount(ops: QueryOperations): Boolean = ops.inlineCount.fold(false)(_.value)

  /**
   * Each order item is unparsed as a navigation expression from the root entity and evaluated
   * separately with empty bindings; no $orderby gives Nil.
   */
  def orderBy(ops: QueryOperations): List[(Expr, QueryBuilder.SortDirection)] = {
    ops.orderBy match {
      case Some(OrderByList(orderByItems)) =>
        orderByItems.map {
          case OrderByItem(ODataNavigationOperation(value), ascending) =>
            val direction = if (ascending) QueryBuilder.Ascending else QueryBuilder.Descending
            (this.result(value), direction)
        }.toList
      case _ => Nil
    }
  }

  private def result(variableContext: VariableContext): Expr =
    // runA discards the final bindings and value forces the Eval.
    variableContext.runA(Map()).value

  /**
   * Flattens nested expands into full paths from the root, parent first: A(expand B, C) gives [A],
   * [A, B], [A, C].
   */
  private[uriparser] def untangleNestedExpand(
      expandItems: Seq[Expand.Item],
      trace: Seq[Property] = Seq.empty
  ): Seq[Expand.Path] = {
    expandItems.flatMap {
      case Expand.Item(path, expandOptions) =>
        val withCurrentStep = trace.appendedAll(path.propertyPath)
        val allNested = expandOptions.collect {
          case NestedExpand(Expand(items)) => items
        } flatMap { untangleNestedExpand(_, withCurrentStep) }

        Expand.Path(withCurrentStep) :: allNested
    }
  }

  /**
   * Each flattened path is chained from the root entity through findAssociation; no $expand gives
   * an empty Expand.
   */
  def expand(
      expand: Option[Expand],
      entities: IndexedSeq[DataEntity]
  ): com.dravivo.integration.data.odata.query.Expand = {

    // The association is looked up by exposed name, its target among the given entities by
    // internal name, and the target must allow metadata access; any failure throws BadRequest
    // naming the property.
    def findAssociation(entityOfAssociation: DataEntity, prop: Property): ((DataAssociation, DataEntity), DataEntity) = {
      val returnValue = for {
        association <- entityOfAssociation.getAssociationByExposedName(prop.value)
        newResource <- entities.find(_.internalName == association.model.entity)
        if newResource.hasMetaDataAccess(context)
      } yield (association, newResource) -> newResource

      returnValue.getOrElse {
        throw ODataException(
          StatusErrorResponse(BadRequest, s"Invalid navigation property ${prop.value} in $$expand")
        )
      }
    }

    expand match {
      case Some(expand) =>
        val untangled = untangleNestedExpand(expand.items)
        com.dravivo.integration.data.odata.query.Expand(
          untangled
            .map {
              _.propertyPath.chain(entity, findAssociation)
            }
            .toList
        )
      case None =>
        com.dravivo.integration.data.odata.query.Expand.empty
    }
  }

  /**
   * apply and unapply both build the State; unapply always succeeds, so as a pattern it matches
   * any expression, although unparse may throw.
   */
  object ODataExpression {

    def apply(expr: Expression): VariableContext = {
      unparse(expr)
    }

    def unapply(arg: Expression): Option[VariableContext] = {
      Some(unparse(arg))
    }

    @tailrec
    private def unparse(expr: Expression): VariableContext = {
      expr match {
        case EmptyExp => State.pure[Variables, Expr](XPathUtils.empty)
        case Filter(expression) => unparse(expression)
        // OData URI operators
        case ODataLogicalOperator(v) => v
        case ODataBooleanFunction(v) => v
        case expr: BinaryExp => parens(expr.left, expr.op, expr.right)
        case ODataNumericFunction(v) => v
        case ODataValueOperation(v) => v
        // Unknown operator
        case e =>
          throw ODataException(
            StatusErrorResponse(InternalServerError, s"Unhandled expression type: ${e.getClass.getSimpleName}")
          )
      }
    }
  }

  /**
   * Bindings are saved before the left side and restored before the right, so a lambda variable
   * bound on the left is not visible on the right.
   */
  private def parens(left: Expression, op: BinaryOperation, right: Expression): VariableContext = {
    for {
      variables <- State.get[Variables] // should stay the same after processing the left and right side
      leftExpression <- ODataExpression(left)

      _ <- State.set(variables) // restore context
      rightExpression <- ODataExpression(right)

    } yield BinaryExpr(op.asXPathString, leftExpression, rightExpression)
  }

  /**
   * Maps literals: Integer and Long numbers to Long, other numbers to BigDecimal, strings
   * unescaped, null to nullExp and booleans to a zero-argument call named true or false.
   */
  object ODataValueOperation {

    def unapply(arg: Expression): Option[VariableContext] = {
      PartialFunction.condOpt(arg) {
        case ODataNavigationOperation(value) => value

        case number: Number if number.dataType == DataTypes.Integer || number.dataType == DataTypes.Long =>
          State.pure[Variables, Expr](LiteralExpr(number.value.toLong))

        case number: Number => State.pure[Variables, Expr](LiteralExpr(BigDecimal(number.value)))

        case DateTime(value) => State.pure[Variables, Expr](LiteralExpr(value))

        case literal: StringLiteral => State.pure[Variables, Expr](LiteralExpr(literal.unescapedValue))

        case InternalEnumValue(value) => State.pure[Variables, Expr](LiteralExpr(value))

        case NullLiteral => State.pure[Variables, Expr](XPathUtils.nullExp)

        case BooleanLiteral(value) => State.pure[Variables, Expr](FunctionCallExpr(value.toString, List()))
      }
    }

    object InternalEnumValue {
      /**
       * Matches only when find locates the enum value in the service; an unmatched enum leaves the
       * whole extractor unmatched, so unparse reports it as unhandled.
       */
      def unapply(value: EnumNameLiteral): Option[String] = find(value, service).map(_.name)
    }
  }

  object ODataNavigationOperation {

    /**
     * Navigation always starts at the root entity with no prefix path.
     */
    def unapply(arg: NavigationExpression): Option[VariableContext] = Some(unparse(arg, entity))

    private def unparse(
        expr: NavigationExpression,
        currentEntity: DataEntity,
        result: Option[PathExpr] = None
    ): VariableContext = unparseNavigationExpression(expr, currentEntity, result)

    /**
     * The bindings are exposed implicitly so LambdaVariable can resolve the first segment against
     * them.
     */
    private def unparseNavigationExpression(
        expr: NavigationExpression,
        currentEntity: DataEntity,
        result: Option[PathExpr]
    ): VariableContext = State[Variables, Expr] { vars =>
      implicit val variables: Variables = vars

      // Runs the inner navigation with the current bindings; a Left is turned into an exception by
      // passing it elementName, otherwise the new bindings and path are returned.
      def unparseNavigationWithError(
          expr: NavigationExpression,
          currentEntity: DataEntity,
          result: PathExpr,
          isSingleResult: Boolean,
          elementName: String
      ): (Variables, Expr) = {
        val (newVars, tryResult) = unparseNavigation(expr, currentEntity, result, isSingleResult).run(vars).value
        val xpath = tryResult match {
          case Right(x) => x
          case Left(error) => throw error(elementName)
        }
        (newVars, xpath)
      }

      expr match {
        // A single segment resolves directly; associations get the id suffix.
        case Property(exposedMemberName, _) =>
          (vars, XPathUtils.merge(getFullMemberName(currentEntity, exposedMemberName, associationWithId = true), result))

        // A first segment naming a bound lambda variable continues from that variable's path and
        // entity, and is treated as single-valued.
        case NavigationProperty(LambdaVariable(path, variableEntity), navigation) =>
          val mergeResult = XPathUtils.merge(path, result)
          unparseNavigationWithError(navigation, variableEntity, mergeResult, isSingleResult = true, elementName = result.toString)

        // Otherwise the first segment must be an association of the current entity.
        case NavigationProperty(exposedMemberName, navigation) =>
          val (fullPath, newResource, isSingleResult) = unparseNavigationAsAssociation(
            exposedMemberName,
            currentEntity,
            result
          )
          unparseNavigationWithError(navigation, newResource, fullPath, isSingleResult, elementName = exposedMemberName)
      }
    }

    @tailrec
    private def unparseNavigation(
        expr: NavigationExpression,
        currentEntity: DataEntity,
        result: PathExpr,
        isSingleResult: Boolean
    ): State[Variables, Either[String => ODataException, Expr]] = {
      expr match {

        case property: Property if isSingleResult =>
          val member = getFullMemberName(currentEntity, property.value, associationWithId = true)
          State.pure(Right(XPathUtils.merge(member, result)))

        case NavigationProperty(exposedMemberName, navigationExpression) if isSingleResult =>
          val (fullPath, newResource, isSingleResult) =
            unparseNavigationAsAssociation(exposedMemberName, currentEntity, Some(result))
          // isSingleResult is recomputed for each association step, so a to-many step later in the
          // chain only allows any.
          unparseNavigation(navigationExpression, newResource, fullPath, isSingleResult)

        case Any(variableName, lambdaExp) if !isSingleResult =>
          for {
            // Binds the variable to the current collection path and entity before the lambda body
            // is unparsed; a repeated name replaces the earlier binding.
            _ <- State.modify[Variables](_ + (variableName.name -> ((result, currentEntity))))
            any <- ODataExpression(lambdaExp)
          } yield Right(any)

        // An empty container, as in any() without a lambda, yields the empty expression regardless
        // of cardinality.
        case NavigationExpressionContainer(EmptyExp) =>
          for {
            exp <- ODataExpression(EmptyExp)
          } yield Right(exp)

        // A property or navigation after a to-many step is rejected as not a single entry.
        case _: Property | _: NavigationProperty if !isSingleResult =>
          State.pure(Left { navigationProperty =>
            ODataException(
              StatusErrorResponse(
                BadRequest,
                s"Navigation property '$navigationProperty' does not refer to a single entry."
              )
            )
          })

        // Any other shape, such as any on a single-valued step, is rejected as not referring to
        // multiple entries.
        case _ =>
          State.pure(Left { navigationProperty =>
            ODataException(
              StatusErrorResponse(
                BadRequest,
                s"Navigation property '$navigationProperty' does not refer to multiple entries."
              )
            )
          })

      }
    }

    /**
     * The member must be an association whose target entity is published in the service; the path
     * is association/TargetEntity merged onto the prefix, and cardinality comes from the
     * association and target meta object.
     */
    private def unparseNavigationAsAssociation(
        value: String,
        currentEntity: DataEntity,
        result: Option[PathExpr]
    ): (PathExpr, DataEntity, Boolean) = {
      currentEntity.members.find(_.exposedName == value) match {
        case Some(association: DataAssociation) =>
          service.entities.find(_.internalName == association.model.entity) match {
            case Some(newResource) =>
              val entityPath = XPathUtils.entityFromString(association.model.entity)
              val relativePath = XPathUtils.association(association, subpath = Some(entityPath))
              val fullPath = XPathUtils.merge(relativePath, result)

              val isSingleResult = association.isSingleResult(newResource.metaObject)

              (fullPath, newResource, isSingleResult)
            case _ =>
              throw ODataException(
                StatusErrorResponse(BadRequest, s"Navigation property '$value' is not published.")
              )
          }
        case _ =>
          throw ODataException(
            StatusErrorResponse(BadRequest, s"'$value' is neither a navigation property nor a lambda variable.")
          )
      }
    }

    /**
     * Matches only names present in the implicit bindings, returning their path and entity.
     */
    object LambdaVariable {
      def unapply(name: String)(implicit context: Variables): Option[(PathExpr, DataEntity)] = {
        context.get(name)
      }
    }
  }

  object ODataLogicalOperator {

    /**
     * Handles eq/ne null, ne on a root association and unary operators; everything else returns
     * None so later extractors can try.
     */
    def unapply(arg: Expression): Option[VariableContext] = {
      arg match {
        case BinaryExp(Equal, left, NullLiteral) =>
          Some(nullEquality(left, Equal))

        case BinaryExp(NotEqual, left, NullLiteral) =>
          Some(nullEquality(left, NotEqual))

        // Association inequality also matches objects with no association: Customer ne 5 becomes
        // (Customer comparison != 5) or not(Customer/Entity).
        case BinaryExp(NotEqual, property @ Property(associationMember, _), right) if isAssociation(associationMember) =>
          val notEqual = parens(property, NotEqual, right)
          val associated = getFullMemberName(entity, associationMember)

          val notF = FunctionCallExpr("not", List(associated))

          Some(
            notEqual.map(ex => BinaryExpr("or", ex, notF))
          )

        // Unary operators become a call of the operator's XPath name on the unparsed operand.
        case UnaryExp(op, e) =>
          Some {
            for {
              ex <- ODataExpression(e)
            } yield FunctionCallExpr(op.asXPathString, List(ex))
          }
        case _ => None
      }
    }

    /**
     * Only members of the root entity are checked.
     */
    private def isAssociation(exposedMemberName: String): Boolean =
      entity.members.find(_.exposedName == exposedMemberName) match {
        case Some(_: DataAssociation) => true
        case _ => false
      }

    /**
     * Association eq null becomes not(path) and ne null becomes the path itself, testing
     * existence. Other root members compare with null through parens; an unknown root member gives
     * BadRequest, and a non-property left side is compared directly.
     */
    private def nullEquality(left: Expression, op: BinaryOperation): VariableContext = {
      left match {
        case Property(value, _) =>
          entity.members.find(_.exposedName == value) match {

            case Some(_: DataAssociation) =>
              val associationXPath = getFullMemberName(entity, value)
              State.pure[Variables, Expr](
                if (op == Equal) {
                  FunctionCallExpr("not", List(associationXPath))
                } else associationXPath
              )

            case Some(_) =>
              parens(left, op, NullLiteral)

            case None =>
              throw ODataException(
                StatusErrorResponse(BadRequest, s"Could not map '$value' to attribute or association.")
              )
          }
        case _ => parens(left, op, NullLiteral)
      }
    }
  }

  object ODataBooleanFunction {

    /**
     * Each function call puts the navigation path first: for startswith the result is
     * startswith(path, value) whichever side the path was written on.
     */
    def unapply(arg: Expression): Option[VariableContext] = {
      PartialFunction.condOpt(arg) {
        // ODataExpression always matches, so this case applies whenever the right side is a
        // navigation expression, even if the left is one too.
        case BinaryFunction(func, ODataExpression(part), ODataNavigationOperation(value)) =>
          for {
            exp <- part
            nav <- value
          } yield FunctionCallExpr(func.asXPathString, List(nav, exp))
        case BinaryFunction(func, ODataNavigationOperation(value), ODataExpression(part)) =>
          for {
            exp <- part
            nav <- value
          } yield FunctionCallExpr(func.asXPathString, List(nav, exp))

        // Handle case where boolean functions are compared to eq true or false
        case BinaryExp(Equal, ODataBooleanFunction(xpath), BooleanLiteral(false)) =>
          xpath.map(x => FunctionCallExpr("not", List(x)))
        case BinaryExp(Equal, ODataBooleanFunction(xpath), BooleanLiteral(true)) =>
          xpath
        case BinaryExp(NotEqual, ODataBooleanFunction(xpath), BooleanLiteral(false)) =>
          xpath
        case BinaryExp(NotEqual, ODataBooleanFunction(xpath), BooleanLiteral(true)) =>
          xpath.map(x => FunctionCallExpr("not", List(x)))
      }
    }
  }

  object ODataNumericFunction {

    /**
     * Unary operators become a call of the operator's XPath name; any other expression is not
     * matched.
     */
    def unapply(arg: Expression): Option[VariableContext] = {
      arg match {
        case UnaryExp(op, exp) =>
          Some {
            for {
              x <- ODataExpression(exp)
            } yield FunctionCallExpr(op.asXPathString, List(x))
          }

        case _ => None
      }
    }
  }

}

object BinaryFunction {

  /**
   * Matches only StartsWith, EndsWith and Substring, returning the operation and both operands
   * unchanged.
   */
  def unapply(arg: BinaryExp): Option[(BinaryOperation, Expression, Expression)] = {
    arg match {
      case BinaryExp(StartsWith | EndsWith | Substring, _, _) => Some((arg.op, arg.left, arg.right))
      case _ => None
    }
  }
}

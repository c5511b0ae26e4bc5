/*
 * Checks a parsed OData request against the published service and throws ODataException with a
 * NotFound or BadRequest response at the first problem. It first resolves each resource path step
 * to a DataEntity, then checks key literals against key types. It then walks each query option
 * recursively, carrying a Params value with the current entity, the navigation target and the
 * lambda variables. Finally it checks that every $select navigation path has a matching $expand.
 * Success means only that no exception was thrown.
 */
package com.dravivo.integration.odata.publish.uriparser

import akka.http.scaladsl.model.StatusCodes.{BadRequest, NotFound}
import cats.data.Validated.{Invalid, Valid}
import cats.data.NonEmptyList
import com.dravivo.basis.component.InternalCore
import com.dravivo.datastorage.oqltree.types.DataTypes
import com.dravivo.integration.data.odata.ODataUtil.{ValidatedExtension, find}
import com.dravivo.integration.data.odata.{ODataException, ODataUtil, PrettyPrinter, StatusErrorResponse}
import com.dravivo.integration.model.odata._
import com.dravivo.integration.model.odata.OperationToString._
import com.dravivo.integration.model.webservices
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType

import scala.annotation.tailrec
import scala.reflect.ClassTag

class AstValidator(core: InternalCore, context: IContext, logger: ILogNode, expressionTypeResolver: ExpressionTypeResolver) {

  /**
   * The path must be resolved first, because both the key check and the query options need its
   * entities; query options are checked against the entity of the last step.
   */
  def validate(ast: ODataQueryPath): Unit = {
    val resourcePaths = pathWithResources(ast.resourcePath, ast.service)
    validateResourcePathExpr(resourcePaths)
    validateQueryOperations(ast.queryOperatorDef, resourcePaths.last._2, ast.service)
    validateSelectionAgainstExpand(ast.queryOperatorDef)
  }

  private def throwIncorrectResourcePath =
    throw ODataException(StatusErrorResponse.notFound)

  private def throwBadRequestException(message: String) =
    throw ODataException(StatusErrorResponse(BadRequest, message))

  /**
   * The first step is looked up among the service's entities and each later step among the
   * previous entity's associations. For Orders/Customer, Orders is a service entity and Customer
   * must be an association exposed by Orders. An unmatched step gives 404; an association with no
   * published target gives DravivoRuntimeException instead.
   */
  private def pathWithResources(steps: NonEmptyList[ResourcePathStep], service: PublishedODataService): Vector[(ResourcePathStep, DataEntity)] = {
    def fromService(step: ResourcePathStep): Option[(ResourcePathStep, DataEntity)] = {
      service.entities.collectFirst {
        case e if e.model.path == step.name =>
          step -> e
      }
    }

    def fromParentResource(parentEntity: DataEntity)(step: ResourcePathStep): Option[(ResourcePathStep, DataEntity)] = {
      parentEntity.members.collectFirst {
        case a: DataAssociation if a.exposedName == step.name =>
          val entity = a.associatedEntity(service).getOrElse(throw new DravivoRuntimeException(s"Cannot find a published entity for association ${a.internalName} within service ${service.name}."))
          step -> entity
      }
    }

    // Every step either resolves or throws, so the result has one pair per step, in path order.
    @tailrec
    def recurse(steps: List[ResourcePathStep],
                resolveEntity: ResourcePathStep => Option[(ResourcePathStep, DataEntity)],
                resources: Vector[(ResourcePathStep, DataEntity)] = Vector.empty): Vector[(ResourcePathStep, DataEntity)] = {
      steps match {
        case Nil =>
          resources
        case head :: tail =>
          resolveEntity(head) match {
            case Some((step, entity)) =>
              recurse(tail, fromParentResource(entity), resources :+ ((step, entity)))
            case None =>
              throwIncorrectResourcePath
          }
      }
    }

    recurse(steps.toList, fromService)
  }

  /**
   * entity is what the query options apply to, and navigatingEntity is where navigation names are
   * resolved. variables maps 'any' lambda variables to entities, and baseExpression is the
   * top-level option being checked. checkBinaryTypes enables equality type checks.
   */
  case class Params(service: PublishedODataService,
                    entity: DataEntity,
                    navigatingEntity: DataEntity,
                    variables: Map[String, DataEntity],
                    baseExpression: Expression,
                    checkBinaryTypes: Boolean = false) {
    /**
     * This tests the top-level option, not the current node, so a property deep inside $filter
     * still counts as inFilter.
     */
    def inExpression[T: ClassTag]: Boolean = implicitly[ClassTag[T]].runtimeClass.isInstance(baseExpression)
    def inFilter: Boolean = inExpression[Filter]
    def inOrderBy: Boolean = inExpression[OrderByList]
  }

  /**
   * Each option starts with fresh Params: navigatingEntity equals entity and there are no
   * variables. $expand is not walked here; it is used only by validateSelectionAgainstExpand.
   */
  private def validateQueryOperations(queryOperatorDef: QueryOperations, entity: DataEntity, service: PublishedODataService): Unit = {
    def validateOption(expr: Expression): Unit = {
      validateQueryExpr(expr, Params(service, entity, entity, Map(), expr))
    }
    queryOperatorDef.select.foreach(validateOption)
    queryOperatorDef.filter.foreach(validateOption)
    queryOperatorDef.orderBy.foreach(validateOption)
    queryOperatorDef.top.foreach(validateOption)
    queryOperatorDef.skip.foreach(validateOption)
    queryOperatorDef.inlineCount.foreach(validateOption)
  }

  /**
   * A Left key holds a single id attribute and a Right key holds a list, of which only the first
   * attribute's type is checked.
   */
  private def validateResourcePathExpr(resourcePaths: Vector[(ResourcePathStep, DataEntity)]): Unit = {
    def isStringType(attribute: DataAttribute): Boolean =
      attribute != null && PartialFunction.cond(attribute.valueType) {
        case p: PrimitiveValue if p.primitiveType == PrimitiveType.String => true
      }

    def isNumberType(attribute: DataAttribute): Boolean =
      attribute != null && PartialFunction.cond(attribute.valueType) {
        case p: PrimitiveValue if p.isNumber => true
      }

    resourcePaths foreach {
      case (step, entity) =>
        (step.collectionNavigation, entity.keyMembers) match {
          case (Number(value, _), Left(_)) =>
            ODataUtil.verifyValidIdentifier(core, value, logger).get
          // An Integer or Long literal passes only for a numeric first key, and a string literal
          // only for a string key. A decimal literal therefore falls through to 404.
          case (Number(_, DataTypes.Integer | DataTypes.Long), Right(keyAttributes))
            if isNumberType(keyAttributes.head) =>
          case (_: StringLiteral, Right(keyAttributes))
            if isStringType(keyAttributes.head) =>
          // An absent key and a composite KeyValueList pass without further checks here.
          case (EmptyExp, _) =>
          case (_: KeyValueList, _) =>
          case _ =>
            throw ODataException(StatusErrorResponse(NotFound, "Key not found."))
        }
    }
  }

  private def validateQueryExpr(expr: Expression, params: Params): Unit =
    expr match {
      case EmptyExp =>
      case Filter(expression) =>
        // Type checking is enabled only beneath a Filter, so comparisons elsewhere skip
        // validateEqualityOperationTypes.
        validateQueryExpr(expression, params.copy(checkBinaryTypes = true))
      case UnaryExp(op, exp) =>
        op match {
          // Only Not has its operand validated; other unary operators are accepted unchecked.
          case UnaryOperations.Not => validateQueryExpr(exp, params)
          case _ =>
        }
      // Both operands are checked before the comparison, so an unknown property is reported before
      // a type mismatch.
      case binary@BinaryExp(_, l, r) =>
        validateQueryExpr(l, params)
        validateQueryExpr(r, params)
        validateBinaryExpr(binary, params.entity, params.checkBinaryTypes)
      case KeyValueList(_) =>
      // For Customer/Name, Customer is resolved on navigatingEntity and becomes the new
      // navigatingEntity, and Name is then looked up on Customer. Deeper chains continue from
      // there.
      case p: NavigationProperty =>
        p.navigation match {
          case Property(n, _) =>
            val newParams = validateNavigationProperty(p, params)
            validateProperty(n, newParams, newParams.navigatingEntity)
          case nav =>
            val newParams = validateNavigationProperty(p, params)
            validateQueryExpr(nav, newParams)
        }
      // A bare property is always resolved on params.entity, never on navigatingEntity.
      case Property(n, _) =>
        validateProperty(n, params, params.entity)
      case _: NavigationPropertySelectItem =>
      // An Any without a variable name reaches the catch-all and is rejected as unhandled.
      case a: Any if a.variableName != null =>
        validateAny(a.variableName.name, a.expression, params)
      case Number(_, _) =>
      case DateTime(_) =>
      case StringLiteral(_) =>
      case e: EnumNameLiteral =>
        validateEnumNameLiteral(e, params.service)
      case NullLiteral =>
      case BooleanLiteral(_) =>
      case Top(p) =>
        validateTop(p, params)
      case Skip(p) =>
        validateSkip(p, params)
      case InlineCount(_) =>
      case OrderByList(orderByItems) =>
        orderByItems foreach { orderByItem => validateQueryExpr(orderByItem, params) }
      case OrderByItem(property, _) =>
        validateQueryExpr(property, params)
      case Select(selectItems) =>
        selectItems foreach { selectItem => validateQueryExpr(selectItem, params) }
      case _ =>
        throwBadRequestException(s"Unhandled expression type: ${expr.getClass.getSimpleName}")
    }

  /**
   * A member that exists but is unreadable in this context gets the same message as a missing one.
   * Filterable and sortable flags apply only to model attributes; associations skip them.
   */
  private def validateProperty(exposedName: String, params: Params, entity: DataEntity): Unit = {
    val property = entity.members.find(c => c.exposedName == exposedName && c.hasReadAccess(context)).getOrElse(
      throwBadRequestException(s"Could not map '$exposedName' to attribute or association."))
    property.model match {
      case modelAttribute: webservices.ModelDataAttribute =>
        if (params.inFilter && !modelAttribute.filterable)
          throwBadRequestException(s"Property '$exposedName' is non-filterable.")
        if (params.inOrderBy && !modelAttribute.sortable)
          throwBadRequestException(s"Property '$exposedName' is non-sortable.")
      case _ =>
    }
  }

  /**
   * The pretty printer uses the service's OData version so that the literal in the message matches
   * the request syntax.
   */
  private def validateEnumNameLiteral(enumNameLiteral: EnumNameLiteral, service: PublishedODataService): Unit = {
    if (find(enumNameLiteral, service).isEmpty) {
      val prettyPrinter = new PrettyPrinter(ODataVersionConversion.publishedODataVersionToODataVersion(service.model.oDataVersion))
      throwBadRequestException(s"Unknown enumeration member ${prettyPrinter.prettyPrint(enumNameLiteral)}.")
    }
  }

  /**
   * Negative values are rejected and zero is allowed. The topSupported flag is checked only when
   * the top-level option is Top.
   */
  private def validateTop(value: Long, params: Params): Unit = {
    validatePositiveNumbers(value, "top")
    if (params.inExpression[Top] && !params.entity.model.queryOptions.topSupported)
      throwBadRequestException(s"Entity '${params.entity.exposedName}' does not support top.")
  }

  private def validateSkip(value: Long, params: Params): Unit = {
    validatePositiveNumbers(value, "skip")
    if (params.inExpression[Skip] && !params.entity.model.queryOptions.skipSupported)
      throwBadRequestException(s"Entity '${params.entity.exposedName}' does not support skip.")
  }

  /**
   * A lambda variable shadows an association of the same name.
   */
  private def validateNavigationProperty(nav: NavigationProperty, params: Params): Params = {
    def associatedDataEntity: Option[DataEntity] =
      params.navigatingEntity.members.collectFirst {
        case a: DataAssociation if a.exposedName == nav.value =>
          a.associatedEntity(params.service).getOrElse(throw new DravivoRuntimeException(s"Cannot find a published entity for association ${a.internalName} within service ${params.service.name}."))
      }
    val navigatingEntity = params.variables.get(nav.value).orElse(associatedDataEntity).getOrElse(
      throwBadRequestException(s"'${nav.value}' is neither a navigation property nor a lambda variable.")
    )
    params.copy(navigatingEntity = navigatingEntity)
  }

  /**
   * In Lines/any(l: l/Qty gt 1), l is bound to the Lines entity, which is the current
   * navigatingEntity. navigatingEntity is then reset to the root entity, so names in the body
   * resolve from the root unless they start with l.
   */
  private def validateAny(variableName: String, subExpr: Expression, params: Params): Unit = {
    if (!params.inFilter) throwBadRequestException(s"'any' is not allowed here.")
    val newVariables = params.variables + (variableName -> params.navigatingEntity)
    val newParams = params.copy(navigatingEntity = params.entity, variables = newVariables)
    validateQueryExpr(subExpr, newParams)
  }

  /**
   * The id check runs for every comparison, but type matching only inside $filter and only for eq
   * and ne.
   */
  private def validateBinaryExpr(binaryExp: BinaryExp, entity: DataEntity, checkBinaryTypes: Boolean): Unit = {
    val op = binaryExp.op
    val leftExpr = binaryExp.left
    val rightExpr = binaryExp.right

    validateIdValue(leftExpr, rightExpr, entity)
    if (checkBinaryTypes) {
      op match {
        case op@(BinaryOperations.Equal | BinaryOperations.NotEqual) =>
          validateEqualityOperationTypes(op, leftExpr, rightExpr, entity)
        case _ =>
      }
    }
  }

  /**
   * If either side is OutOfScope, the check is skipped. If both are Unresolved, their messages are
   * joined. Resolved sides must share at least one type, so {Integer, Long} against {Long} passes.
   */
  private def validateEqualityOperationTypes(op: BinaryOperations.BinaryOperation, leftExpr: Expression, rightExpr: Expression, entity: DataEntity): Unit = {
    (expressionTypeResolver.resolve(leftExpr, entity), expressionTypeResolver.resolve(rightExpr, entity)) match {
      case (OutOfScope, _) =>
      case (_, OutOfScope) =>
      case (Unresolved(leftMessage), Unresolved(rightMessage)) =>
        throwBadRequestException(s"$leftMessage $rightMessage")
      case (Unresolved(message), _) =>
        throwBadRequestException(message)
      case (_, Unresolved(message)) =>
        throwBadRequestException(message)
      case (Resolved(leftExpressionTypes), Resolved(rightExpressionTypes)) =>
        if (leftExpressionTypes.intersect(rightExpressionTypes).isEmpty) {
          throwBadRequestException(s"Expression types in $$filter for operation '${op.asString}' do not match.")
        }
    }
  }

  /**
   * This applies only to entities with a single id attribute (Left). Composite keys are not
   * checked.
   */
  private def validateIdValue(leftExpr: Expression, rightExpr: Expression, entity: DataEntity): Unit = (entity.keyMembers, leftExpr, rightExpr) match {
    // only when the id attribute of the entity is compared with a number, on either side
    case (Left(idAttribute), Property(name, _), Number(numberValue, _)) if name == idAttribute.exposedName =>
      verifyValidIdentifier(numberValue)
    case (Left(idAttribute), Number(numberValue, _), Property(name, _)) if name == idAttribute.exposedName =>
      verifyValidIdentifier(numberValue)
    case _ =>
  }

  /**
   * A Throwable failure is wrapped as a 400 error with the failure kept as its cause.
   */
  private def verifyValidIdentifier(numberValue: String): Unit = ODataUtil.verifyValidIdentifier(core, numberValue, logger) match {
    case Valid(_) =>
    case Invalid(ex: Throwable) => throw ODataException(StatusErrorResponse(BadRequest, "The provided identifier is invalid."), ex)
    case Invalid(ex) => throw ex
  }

  private def validatePositiveNumbers(number: Long, parameter: String): Unit = {
    if (number < 0) {
      throwBadRequestException(s"Invalid number '$number'. This is not allowed for $$$parameter.")
    }
  }

  /**
   * Paths are compared as exact strings, so a select through Customer/Address needs an expand of
   * exactly Customer/Address; an expand of Customer alone is not enough. Duplicates are removed
   * before reporting.
   */
  private def validateSelectionAgainstExpand(queryOperatorDef: QueryOperations): Unit = {
    val selectPaths = queryOperatorDef.select.toSeq.flatMap(_.selectClause).collect {
      case n: NavigationPropertySelectItem => buildNavigationPath(n)
    }
    val expandPaths = queryOperatorDef.expand.toSeq.flatMap(_.items.map(_.path.propertyPath.map(_.value).mkString("/")))
    val invalidPaths = selectPaths.filterNot(expandPaths.contains).distinct
    if (invalidPaths.nonEmpty)
      throwBadRequestException(s"""The following $$select clauses do not have a corresponding $$expand: ${invalidPaths.mkString(", ")}.""")
  }

  /**
   * For Customer then Address then Property Street, the result is "Customer/Address", because a
   * trailing property adds no segment. If selectItem is absent, the current name is dropped and
   * the prefix is returned, which is "" at the top level.
   */
  @tailrec
  private def buildNavigationPath(navigationProperty: NavigationPropertySelectItem, prefix: String = ""): String = {
    val name = navigationProperty.navigationProperty.value
    val newPrefix = if (prefix != "") s"$prefix/$name" else name
    navigationProperty.selectItem match {
      case Some(nav: NavigationPropertySelectItem) => buildNavigationPath(nav, newPrefix)
      case Some(_: Property) => newPrefix
      case _ => prefix
    }
  }

}

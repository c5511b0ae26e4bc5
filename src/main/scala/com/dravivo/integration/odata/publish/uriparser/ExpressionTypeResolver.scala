package com.dravivo.integration.odata.publish.uriparser

import com.dravivo.datastorage.oqltree.types.DataTypes
import com.dravivo.integration.model.odata._
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType

/**
 * Maps an expression to the types it can stand for. A literal gets several candidate types so it
 * can meet attributes of any of them.
 */
trait ExpressionTypeResolver {

  def resolve(expr: Expression, entity: DataEntity): ResolveResult[Seq[ExpressionType]]

}

class ExpressionTypeResolverImpl(service: PublishedODataService) extends ExpressionTypeResolver {

  /**
   * A string literal may be compared with string, hash string, enumeration or date-time
   * attributes, so all four are candidates.
   */
  private val stringCompatibleTypes = resolved(PrimitiveType.String :: PrimitiveType.HashString :: PrimitiveType.Enum :: PrimitiveType.DateTime :: Nil)
  /**
   * A whole-number literal fits any numeric attribute, Decimal included.
   */
  private val wholeNumberCompatibleTypes = resolved(PrimitiveType.Integer :: PrimitiveType.Long :: PrimitiveType.Decimal :: PrimitiveType.AutoNumber :: Nil)
  /**
   * A fractional literal fits only Decimal.
   */
  private val decimalCompatibleTypes = resolved(PrimitiveType.Decimal :: Nil)

  /**
   * System ids resolve as Long.
   */
  private val idType = resolved(PrimitiveType.Long :: Nil)

  private val boolType = resolved(PrimitiveType.Boolean :: Nil)

  private val dateTimeType = resolved(PrimitiveType.DateTime :: Nil)

  private def resolved(primitiveTypes: Seq[PrimitiveType]): Resolved[Seq[PrimitiveExpressionType]] =
    Resolved(primitiveTypes map PrimitiveExpressionType)

  private def enumType(enumeration: String): Resolved[Seq[EnumerationExpressionType]] =
    Resolved(EnumerationExpressionType(enumeration) :: Nil)

  /**
   * Looks up by the exposed name used in the query but returns the model enumeration name. This is
   * the same kind of name memberToType takes from an attribute.
   */
  private def enumTypeFromExposedName(qualifiedExposedName: String) =
    // An exposed name the service does not publish yields Unresolved rather than an exception.
    service.enumerations.find(p => p.qualifiedExposedName == qualifiedExposedName) match {
      case Some(publishedEnumeration) => enumType(publishedEnumeration.model.enumeration)
      case None => Unresolved(s"Unknown enumeration type '$qualifiedExposedName'")
    }

  def resolve(expr: Expression, entity: DataEntity): ResolveResult[Seq[ExpressionType]] = expr match {

    // Integer and Long literals share the whole-number candidates.
    case Number(_, dataType) if dataType == DataTypes.Integer || dataType == DataTypes.Long =>
      wholeNumberCompatibleTypes

    // Float literals are typed like Decimal literals.
    case Number(_, dataType) if dataType.isInstanceOf[DataTypes.Decimal] || dataType == DataTypes.Float =>
      decimalCompatibleTypes

    case StringLiteral(_) =>
      stringCompatibleTypes

    case EnumNameLiteral(enumType, _) =>
      enumTypeFromExposedName(enumType)

    case BooleanLiteral(_) =>
      boolType

    case DateTime(_) =>
      dateTimeType

    case property: Property =>
      resolveProperty(property, entity)

    case UnaryExp(op, _) =>
      resolveUnaryOperation(op)

    case BinaryExp(op, _, _) =>
      resolveBinaryOperation(op)

    case Any(member, expression) =>
      // TODO: A lambda epxression could be a navigation property or an assocation, so perhaps this should be handled in a different way
      // TODO: Also, is it ok to disregard the expression for the MVP?
      boolType

    // OutOfScope marks expressions this resolver does not type. It is kept apart from Unresolved,
    // which reports a name that failed to match.
    case NullLiteral =>
      OutOfScope

    case NavigationProperty(_, _) =>
      // TODO: Does this actually work when we started with a metamodel for odata? Where do we start on that chain, is it at the 'root'?
      OutOfScope

    case NavigationExpressionContainer(_) =>
      // Same story, a navigation path is also an expression of sorts
      // What will this look like though? Is this a recursive list of Paths or what?
      OutOfScope

    case LambdaVariable(name) =>
      // This is used by Any (the expression) but I'm not sure what to do... is this the variable name that should be contained in the expression?
      // AnyExpression(DataAssociation(linknaam of het path naar de entiteit), p:DataAssociation -> p.childEntity.name.startsWith(...))
      OutOfScope

    case GuidLiteral(_) =>
      OutOfScope

    case KeyValueList(_) =>
      OutOfScope
  }

  /**
   * Tries to resolve a property found in an OData query to an attribute or association of the published entity.
   * If no match is found, the result is unresolved.
   * @param prop The property found in an OData query
   * @param entity The entity we expect the expression to resolve into
   * @return The types of this expression
   */
  private def resolveProperty(prop: Property, entity: DataEntity): ResolveResult[Seq[ExpressionType]] = {

    /**
     * Convert a data model member to the type of expression we need to expect. When dealing with enumerations, the
     * fully qualified name of the enumeration is used for comparisons. When dealing with associations, we skip the
     * expression because no sensible comparison can be made.
     * @param member The data model member
     * @return The expression type(s) for this data model member
     */
    def memberToType(member: DataMember): ResolveResult[Seq[ExpressionType]] = member match {
      case _: DataSystemId => idType
      // Enumeration attributes carry their enumeration name, so they match enumeration literals by
      // that name rather than by primitive type.
      case att: DataAttribute => att.valueType match {
        case enum: EnumValue => enumType(enum.enumerationName)
        case _ => resolved(att.primitiveType :: Nil)
      }
      // TODO: What should we do here, I figure the expression will be something like ".../Association/..."
      case _: DataAssociation => OutOfScope
    }

    // Query names are matched against exposed names, not model names. If several members share a
    // name, the first one wins.
    entity.members.find(_.exposedName == prop.value) match {
      case None => Unresolved(s"Could not map '${prop.value}' to attribute or association.")
      case Some(member) => memberToType(member)
    }
  }

  /**
   * To resolve unary operations we look at what the series return type should be.
   * Currently, unary operations only return booleans or numbers
   * @param operation The operation performed by the UnaryExpression
   * @return The types of this expression
   */
  private def resolveUnaryOperation(operation: UnaryOperations.UnaryOperation): ResolveResult[Seq[ExpressionType]] =
    operation match {
      case UnaryOperations.Not => boolType
      // Length and the date-part functions yield integers, so their result can meet any numeric
      // attribute.
      case UnaryOperations.Length => wholeNumberCompatibleTypes
      case UnaryOperations.Year => wholeNumberCompatibleTypes
      case UnaryOperations.Month => wholeNumberCompatibleTypes
      case UnaryOperations.Day => wholeNumberCompatibleTypes
      case UnaryOperations.Hour => wholeNumberCompatibleTypes
      case UnaryOperations.Minute => wholeNumberCompatibleTypes
      case UnaryOperations.Second => wholeNumberCompatibleTypes
    }

  /**
   * To resolve binary operations we look at what the series return type should be.
   * @param operation The operation performed by the BinaryExpression
   * @return The types of this expression
   */
  private def resolveBinaryOperation(operation: BinaryOperations.BinaryOperation): ResolveResult[Seq[ExpressionType]] =
    operation match {
      // Logical and comparison operators always produce a boolean, whatever their operands are.
      case BinaryOperations.Or => boolType
      case BinaryOperations.And => boolType
      case BinaryOperations.Greater => boolType
      case BinaryOperations.GreaterOrEqual => boolType
      case BinaryOperations.Less => boolType
      case BinaryOperations.LessOrEqual => boolType
      case BinaryOperations.Equal => boolType
      case BinaryOperations.NotEqual => boolType
      case BinaryOperations.Mod => wholeNumberCompatibleTypes
      case BinaryOperations.Plus => wholeNumberCompatibleTypes
      case BinaryOperations.Minus => wholeNumberCompatibleTypes
      case BinaryOperations.Multiply => wholeNumberCompatibleTypes
      case BinaryOperations.Division => wholeNumberCompatibleTypes
      case BinaryOperations.StartsWith => boolType
      case BinaryOperations.EndsWith => boolType
      case BinaryOperations.Substring => boolType
    }

}

/*
 * Checks each property of an OData change request against a map of validation data types and turns
 * the request into a map from internal name to an optional element, gathering every error instead
 * of stopping at the first. `validate` looks up each key, then `validateRequestElement` picks a
 * check from the data type: read-only members fail, attributes get primitive checks, and
 * associations get a check chosen by cardinality. Results are keyed by the attribute's internal
 * name or the association name's string form, and `None` marks a property being cleared. The
 * request method decides which collection forms an association accepts.
 */
package com.dravivo.integration.odata.publish.change

import cats.data.{Validated, ValidatedNel}
import cats.instances.list._
import cats.syntax.apply._
import cats.syntax.option._
import cats.syntax.traverse._
import cats.syntax.validated._
import com.dravivo.integration.odata.publish.change.ChangeRequest.Method
import com.dravivo.integration.data.odata.change.ValidatedChangeRequest.Element
import com.dravivo.integration.data.odata.ErrorDetail
import com.dravivo.integration.data.odata.change.{AssociationsDelta, ChangeRequestElement}
import com.dravivo.integration.data.odata.serialization.DateTimeOffsetParser
import com.dravivo.integration.model.QualifiedAssociationName
import com.dravivo.integration.model.odata._
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType

object ChangeRequestValidation {

    def validate(request: ChangeRequest, dataTypes: Map[String, ValidationDataType]): ValidatedNel[ErrorDetail, Map[String, Option[Element]]] = {

      // Traversing with `ValidatedNel` accumulates failures across all keys, so two unknown keys
      // give a list of two errors. In `toMap`, if two keys resolve to the same internal name, the
      // later pair replaces the earlier.
      request.changes.toList.traverse { case (key, element) =>
        // An unknown key fails here, and `andThen` runs the element check only when a data type
        // was found.
        Validated.fromOption(dataTypes.get(key), ErrorDetail(Some(key), s"Property '$key' not found."))
          .andThen(validateRequestElement(request.method, key, element, _))
          .toValidatedNel
       }.map(_.toMap)
    }

    private def validateRequestElement(method: Method, key: String, element: ChangeRequestElement,
                                       dataType: ValidationDataType): Validated[ErrorDetail, (String, Option[Element])] = {

      dataType match {
          // Read-only members are rejected whatever the element is; the message names the method's
          // capability.
          case ValidationDataType.ReadOnlyMember => propertyCannotChange(key, method)
          case attribute: DataAttribute => validatePrimitiveElement(key, element, attribute)
          case association: DataAssociation =>
            association.cardinality match {
                case cardinality : ManyToManyReference => validateManyToManyElement(method, key, element, association.internalName, cardinality)
                case cardinality : OneToManyReference  => validateOneToManyElement(method, key, element, association.internalName, cardinality)
                case _: OneToOneReference              => validateOneToOneElement(key, element, association.internalName)
            }
        }
    }

    private def validatePrimitiveElement(key: String, element: ChangeRequestElement, dataAttribute: DataAttribute): Validated[ErrorDetail, (String, Option[Element])] = (element, dataAttribute.valueType) match {
        // `Null` is accepted only for nillable attributes. Otherwise it reaches the final case,
        // because `StringValueType` matches only strings.
        case (ChangeRequestElement.Null, _) if dataAttribute.isNillable =>
            (dataAttribute.internalName -> None).valid
        case (ChangeRequestElement.Bool(value), PrimitiveValue(PrimitiveType.Boolean)) =>
            wrapValidChange(dataAttribute.internalName, Element.Bool(value))

        // All three numeric types take the number unchanged, with no range check here.
        case (ChangeRequestElement.Number(value), PrimitiveValue(PrimitiveType.Decimal |
                                                                 PrimitiveType.Integer |
                                                                 PrimitiveType.Long)) =>
            wrapValidChange(dataAttribute.internalName, Element.Number(value))

        // DateTime strings are parsed and stored as a number element. Because this case comes
        // before `StringValueType`, an unparseable date gets the DateTimeOffset message rather
        // than being accepted as a plain string.
        case (ChangeRequestElement.String(value), PrimitiveValue(PrimitiveType.DateTime)) =>
            DateTimeOffsetParser.parse(value) match {
                case Some(parsed) =>
                    wrapValidChange(dataAttribute.internalName, Element.Number(parsed))
                case None =>
                    invalidValue(key, "This is not a valid DateTimeOffset value")
            }

        // Covers plain, hash and enum primitive strings as well as enum value types; see the
        // extractor below.
        case StringValueType(value) =>
            wrapValidChange(dataAttribute.internalName, Element.String(value))
        // Types do not match
        case _ =>
            invalidValue(key, "The given value is invalid for this property")
    }

  private def validateManyToManyElement(method: ChangeRequest.Method, key: String, element: ChangeRequestElement, associationName: QualifiedAssociationName,
                                        cardinality: ManyToManyReference): Validated[ErrorDetail, (String, Option[Element])] = (method, element) match {
        // The method checks come before the parent check, so a full collection under Patch reports
        // the @delta hint even on a parent property.
        case (Method.Patch, ChangeRequestElement.MultivaluedAssociation(_)) =>
            cannotSet(key)
        case (Method.Post, ChangeRequestElement.MultivaluedAssociationDelta(_)) =>
            cannotRemove(key)
        case _ if cardinality.isParentWithName(key) =>
            propertyCannotChange(key, method)
        case (_, ChangeRequestElement.MultivaluedAssociation(value)) =>
            // A full collection, which is reachable only under Post, becomes a delta of Add
            // operations, so later code sees one shape for both forms.
            wrapValidChange(associationName, Element.MultivaluedAssociationDelta(value map AssociationsDelta.Add))
        case (_, ChangeRequestElement.MultivaluedAssociationDelta(value)) =>
            wrapValidChange(associationName, Element.MultivaluedAssociationDelta(value))
        case _ =>
            invalidValue(key, "This property should refer to a collection of entities")
    }

  private def validateOneToManyElement(method: ChangeRequest.Method, key: String, element: ChangeRequestElement, associationName: QualifiedAssociationName,
                                       cardinality: OneToManyReference): Validated[ErrorDetail, (String, Option[Element])] = (method, element) match {
        // One-to-many accepts no collection forms afterwards. These two cases give method-specific
        // messages instead of the generic one.
        case (Method.Patch, ChangeRequestElement.MultivaluedAssociation(_)) =>
            cannotSet(key)
        case (Method.Post, ChangeRequestElement.MultivaluedAssociationDelta(_)) =>
            cannotRemove(key)
        case _ if cardinality.isParentWithName(key) =>
            propertyCannotChange(key, method)
        // A single reference is accepted only when the key names the child side. Parent-side keys
        // were already rejected above.
        case (_, ChangeRequestElement.SingleValueAssociationReference(value)) if cardinality.isChildWithName(key) =>
            wrapValidChange(associationName, Element.SingleValuedReference(value))
        // Clearing with `Null` is allowed for any key that is not the parent side.
        case (_, ChangeRequestElement.Null) =>
            (associationName.toString -> None).valid
        case _ =>
            invalidValue(key, "This property should refer to an entity")
    }

  /**
   * One-to-one ignores the method and has no parent check, so both Post and Patch accept a
   * reference or `Null`.
   */
  private def validateOneToOneElement(key: String, element: ChangeRequestElement,
                                      associationName: QualifiedAssociationName): Validated[ErrorDetail, (String, Option[Element])] = element match {
        case ChangeRequestElement.SingleValueAssociationReference(value) =>
            wrapValidChange(associationName, Element.SingleValuedReference(value))
        case ChangeRequestElement.Null =>
            (associationName.toString -> None).valid
        case _ =>
            invalidValue(key, "This property should refer to an entity")
    }

  /**
   * The association overload keys by the name's `toString`, matching the `Null` cases above. The
   * string overload uses the attribute's internal name as given.
   */
  private def wrapValidChange(name: QualifiedAssociationName, value: Element) = (name.toString -> value.some).valid
  private def wrapValidChange(attributeName: String, value: Element) = (attributeName -> value.some).valid
  private def propertyCannotChange(key: String, method: Method) = invalidValue(key, s"This property is not ${method.capability}.")
  private def cannotRemove(key: String) = invalidValue(key, "@delta cannot be used when creating an entity.")
  private def cannotSet(key: String) = invalidValue(key, "use @delta to add or remove associated entities.")
  /**
   * The error side is fixed as `ErrorDetail`; the valid side is inferred from each caller's
   * signature.
   */
  private def invalidValue(key: String, message: String) = ErrorDetail(Some(key), message).invalid

  /**
   * Extractor over the (element, value type) pair; it yields the string to store, or nothing, so
   * the outer match moves on.
   */
  object StringValueType {
        def unapply(valueAndType: (ChangeRequestElement, ValueType)): Option[String] =  valueAndType match {
            case (ChangeRequestElement.String(value), PrimitiveValue(PrimitiveType.String |
                                                                     PrimitiveType.HashString |
                                                                     PrimitiveType.Enum)) => Some(value)
            // For enum value types the exposed name is mapped through `getValue`. If that gives
            // `None`, the outer match falls to the generic invalid-value error.
            case (ChangeRequestElement.String(exposedName), enum:EnumValue) => enum.getValue(exposedName)
            case _ => None
        }
    }
}

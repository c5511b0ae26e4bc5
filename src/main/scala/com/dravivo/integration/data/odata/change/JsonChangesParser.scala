/*
 * Turns a JSON request body into a map of change elements keyed by property name. `apply` requires
 * a JSON object and runs every field through `parseField`, collecting the errors of all failing
 * fields into one 422 response instead of stopping at the first. `parseField` chooses by key
 * suffix and value shape. Keys ending in "@odata.bind" or "@delta" become association changes
 * under the name without the suffix, other arrays and objects become associations read from "@id",
 * and scalars pass through. Every entity reference string ends in `parseResourcePathStep`, and
 * only references that carry a key predicate are accepted.
 */
package com.dravivo.integration.data.odata.change

import akka.http.scaladsl.model.StatusCodes
import cats.data.Validated
import cats.implicits._
import com.dravivo.integration.data.odata.{ErrorDetail, StatusErrorResponse}
import com.dravivo.integration.data.odata.change.ChangeRequestElement.{MultivaluedAssociation, MultivaluedAssociationDelta, SingleValueAssociationReference}
import com.dravivo.integration.data.uriparser.ODataV4QueryParser
import com.dravivo.integration.data.uriparser.ODataV4QueryParser.{Parser, Success}
import com.dravivo.integration.model.odata.{KeyPredicate, ResourceKey, ResourcePathStep}
import com.dravivo.integration.util.StringUtil._
import spray.json.{JsArray, JsBoolean, JsNull, JsNumber, JsObject, JsString, JsValue}

object JsonChangesParser {

  // Property names ending in "@delta" / "@odata.bind" carry association changes for the captured name
  private val deltaRegex = "^(.+)@delta$".r
  private val bindRegex = "^(.+)@odata.bind$".r

  def apply(json: JsValue): Validated[StatusErrorResponse, Map[String, ChangeRequestElement]] = json match {
    case JsObject(fields) =>
      fields.toList
        .traverse((parseField _).tupled.andThen(_.toValidatedNel))
        .leftMap(details =>
          StatusErrorResponse(StatusCodes.UnprocessableEntity, "Validation failed", details.toList))
        .map(_.toMap)

    case _ => StatusErrorResponse(StatusCodes.UnprocessableEntity, "Expected a json object").invalid
  }

  private def parseField(key: String, value: JsValue): Validated[ErrorDetail, (String, ChangeRequestElement)] = {
    def validWithKey(
      mappedKey: String,
      element: ChangeRequestElement
    ): Validated[ErrorDetail, (String, ChangeRequestElement)] =
      (mappedKey -> element).valid

    def errorDetail(message: String) =
      ErrorDetail(Some(key), message)

    (key, value) match {
      case (bindRegex(referenceName), JsString(value)) =>
        parseStringAsSingleValuedReference(value)
          .leftMap(errorDetail)
          .map(reference => referenceName -> reference)

      case (bindRegex(referenceName), JsArray(elements)) =>
        parseAssociationBind(elements)
          .leftMap(errorDetail)
          .map(association => referenceName -> association)

      case (bindRegex(referenceName), JsNull) =>
        (referenceName -> ChangeRequestElement.Null).valid

      // This catch-all stops bind keys with number, boolean or object values from falling through
      // to the plain-value cases.
      case (bindRegex(_), _) =>
        errorDetail("Bind can only be a string, array or null").invalid

      case (deltaRegex(referenceName), JsArray(elements)) =>
        parseAssociationsDeltaField(elements)
          .leftMap(errorDetail)
          .map(delta => referenceName -> delta)

      // Any remaining key with an array value lands here, including keys with other "@" suffixes.
      // Each array item must be an object with "@id".
      case (referenceName, JsArray(elements)) =>
        parseAssociationObjects(elements)
          .leftMap(errorDetail)
          .map(association => referenceName -> association)

      // Delta keys with array values were already taken at the earlier delta case, so only
      // non-array values reach this one.
      case (deltaRegex(_), _) =>
        errorDetail("Delta can only be an array").invalid

      // Scalars keep the original key unchanged; no suffix is stripped.
      case (_, JsString(value)) =>
        validWithKey(key, ChangeRequestElement.String(value))

      case (_, JsNumber(value)) =>
        validWithKey(key, ChangeRequestElement.Number(value))

      case (_, JsBoolean(value)) =>
        validWithKey(key, ChangeRequestElement.Bool(value))

      case (_, JsNull) =>
        validWithKey(key, ChangeRequestElement.Null)

      // A nested object is treated as a single-valued association reference through its "@id", not
      // as a structured value.
      case (_, JsObject(fields)) =>
        parseSingleValuedAssociationObject(fields)
          .leftMap(errorDetail)
          .map(reference => key -> reference)

      case _ => errorDetail("Invalid value").invalid
    }
  }

  private def parseAssociationBind(
    elements: Vector[JsValue]
  ): Validated[String, MultivaluedAssociation] = {
    // A non-string item, or a string without a key predicate, yields `None` and becomes this
    // message.
    def parseItem(item: JsValue): Validated[String, ResourceKey] =
      parseResourceKeyJsValue(Some(item))
        .toValid("@odata.bind to an array should be an array of entity reference strings")

    elements
      .traverse(parseItem)
      .map(MultivaluedAssociation)
  }

  private def parseAssociationObjects(elements: Vector[JsValue]): Validated[String, MultivaluedAssociation] = {
    def parseItem(item: JsValue): Validated[String, ResourceKey] = item match {
      case JsObject(fields) =>
        parseResourceKeyJsValue(fields.get("@id"))
          .toValid("A navigation property object should have an @id property with an entity reference")
      case _ =>
        "A multi-valued navigation property must be set using objects".invalid
    }

    elements
      .traverse(parseItem)
      .map(MultivaluedAssociation)
  }

  private def parseAssociationsDeltaField(
    elements: Vector[JsValue]
  ): Validated[String, MultivaluedAssociationDelta] = {
    def parseItem(item: JsValue): Validated[String, AssociationsDelta] = item match {
      case JsObject(fields) =>
        val id: Validated[String, ResourceKey] =
          parseResourceKeyJsValue(fields.get("@id"))
            .toValid("A delta object should have an @id property with an entity reference")
        // Only the presence of "@removed" counts; its value is never read, so {"@id": "...",
        // "@removed": false} still yields `Remove`.
        fields.contains("@removed") match {
          case true  => id.map(AssociationsDelta.Remove)
          case false => id.map(AssociationsDelta.Add)
        }
      case _ =>
        "Association delta should be an object".invalid
    }

    elements
      .traverse(parseItem)
      .map(MultivaluedAssociationDelta)
  }

  private def parseStringAsSingleValuedReference: String => Validated[String, SingleValueAssociationReference] =
    string =>
      parseResourceKeyString(string)
        .map(SingleValueAssociationReference)
        .toValid("Wrong reference")

  private def parseSingleValuedAssociationObject: Map[String, JsValue] => Validated[String, SingleValueAssociationReference] =
    ((fields: Map[String, JsValue]) => fields.get("@id")) andThen (id =>
      parseResourceKeyJsValue(id) match {
        case Some(mappedKey) =>
          SingleValueAssociationReference(mappedKey).valid
        case None => "Wrong reference".invalid
      })

  private def parseResourceKeyJsValue: Option[JsValue] => Option[ResourceKey] =
    jsValue =>
      jsValue.collect {
        case JsString(resourceKey) => parseResourceKeyString(resourceKey)
      }.flatten

  /**
   * A parsed step whose second part is not a `KeyPredicate` is dropped, so a reference naming only
   * an entity set is rejected.
   */
  private def parseResourceKeyString(resourceKey: String): Option[ResourceKey] =
    parseResourcePathStep(resourceKey).collect {
      case ResourcePathStep(_, kp: KeyPredicate) =>
        ResourceKey(kp)
    }

  private def parseResourcePathStep(resourcePathStep: String): Option[ResourcePathStep] = {
    val resourcePathStepParser: Parser[ResourcePathStep] = ODataV4QueryParser.resourcePathStep
    // The string is URL-decoded first, so percent-encoded key values are parsed in plain form.
    // `parseAll` fails if any trailing text remains after the step.
    val result: ODataV4QueryParser.ParseResult[ResourcePathStep] = ODataV4QueryParser.parseAll(resourcePathStepParser, resourcePathStep.toDecodedUrl)
    // Any result other than `Success`, whether a failure or an error, becomes `None`, and callers
    // report it as a wrong reference.
    PartialFunction.condOpt(result) {
      case Success(step: ResourcePathStep, _) => step
    }
  }
}

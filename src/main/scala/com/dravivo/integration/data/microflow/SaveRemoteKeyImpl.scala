/*
 * Parses the key out of an OData Location header and records it as the remote primary key of a
 * local object. The text inside the final parentheses is parsed as an OData identifier. It is then
 * turned into typed key parts using the entity's declared key. Validation errors are gathered and
 * become a failed Try before anything is saved.
 */
package com.dravivo.integration.data.microflow

import cats.data.{Validated, ValidatedNel}
import cats.syntax.validated._
import cats.syntax.traverse._
import com.dravivo.basis.connectionbus.handler.{KeyPart, RemoteKeyMapping}
import com.dravivo.integration.data.ODataIdentifierParser
import com.dravivo.integration.data.odata.ODataEntity
import com.dravivo.integration.data.odata.transformer.CreateKeyPart
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

import scala.util.Try

class SaveRemoteKeyImpl(remoteKeyMapping: => RemoteKeyMapping) extends SaveRemoteKey {

  /**
   * The greedy prefix makes the capture start after the last opening parenthesis. Orders(42)
   * captures 42, and a value that does not end in a closing parenthesis fails to match.
   */
  private val LocationHeaderRegex = """^.+\((.+)\)$""".r

  /**
   * All errors are joined with ". " into one RuntimeException message. The by-name mapping is only
   * evaluated inside Try, so failures from getting it or saving also become a Failure.
   */
  def apply(locationHeader: String, mxId: IDravivoIdentifier, oDataEntity: ODataEntity): Try[Unit] =
    parseLocationHeader(locationHeader, oDataEntity)
      .leftMap(_.toList.mkString(". "))
      .leftMap(msg => new RuntimeException(msg))
      .liftTo[Try]
      .flatMap { remotePrimaryKey =>
        Try {
          val keyPartMapping = mxId -> remotePrimaryKey
          remoteKeyMapping.saveRemotePKs(oDataEntity.dataStorageGuid, List(keyPartMapping): _*)
        }
      }

  private def parseLocationHeader(
                                   location: String,
                                   oDataEntity: ODataEntity): ValidatedNel[String, Seq[KeyPart]] = {
    def wrongFormatMessage(value: String) = ("Wrong format for id: " + value).invalidNel

    def parseIdsPart(parseResult: ODataIdentifierParser.ODataIdentifier): ValidatedNel[String, Seq[KeyPart]] =
      (parseResult, oDataEntity.key.parts) match {
        // A simple key is accepted only when the entity declares exactly one key part, whose data
        // type drives the conversion of the value.
        case (ODataIdentifierParser.ODataIdentifier.SimpleKey(simpleKey), IndexedSeq(key)) =>
          List(CreateKeyPart(key.dataType, simpleKey)).validNel
        case (ODataIdentifierParser.ODataIdentifier.SimpleKey(simpleKey), _) =>
          wrongFormatMessage(simpleKey)
        case (ODataIdentifierParser.ODataIdentifier.CompositeKey(compositeKey), _) =>
          val keyPartTypes = oDataEntity.key.parts.map(p => p.name -> p.dataType).toMap
          // Parts are sorted into the entity's declared key order. A name missing from the key
          // sorts first (index -1), then fails the map lookup, which Try turns into an error
          // message. Because traverse runs on Validated, every bad part's error is kept, not just
          // the first.
          compositeKey.toList.sortBy { case (keyName, _) => oDataEntity.key.parts.indexWhere(_.name == keyName) }.traverse {
            case (keyName, keyValue) =>
              Validated
                .fromTry(Try(CreateKeyPart(keyPartTypes(keyName), keyValue)))
                .leftMap(_.getMessage)
                .toValidatedNel
          }
      }

    val parseLocation = location match {
      case LocationHeaderRegex(parsed) =>
        Validated
          .fromEither(ODataIdentifierParser(parsed))
          .toValidatedNel[String, ODataIdentifierParser.ODataIdentifier]
      case value => wrongFormatMessage(value)
    }
    parseLocation.andThen(parseResult => parseIdsPart(parseResult))
  }
}

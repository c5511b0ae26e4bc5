/*
 * Builds the result of an OData POST that creates a new entity. It plugs into
 * ChangeWithBodyResultProducer by supplying the POST method identifiers, the insertable capability
 * check, the model's insert mode and the Created metric. A fresh object is created through the
 * integration core, and the response is 201 Created. When an object is returned, its success
 * headers gain a Location header that addresses the new entity by its keys.
 */
package com.dravivo.integration.odata.publish.change

import akka.http.scaladsl.model.StatusCode
import akka.http.scaladsl.model.StatusCodes.Created
import akka.http.scaladsl.model.headers.Location
import cats.syntax.either._
import com.dravivo.basis.action.Context
import com.dravivo.core.objectmanagement.member.DravivoAutoNumber
import com.dravivo.core.objectmanagement.member.DravivoDecimal
import com.dravivo.core.objectmanagement.member.DravivoInteger
import com.dravivo.core.objectmanagement.member.DravivoLong
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.data.odata.StatusErrorResponse
import com.dravivo.integration.data.odata.change.RetrieveResource
import com.dravivo.integration.data.odata.change.ValidatedChangeRequest
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.odata.ChangeOperationWithBody
import com.dravivo.integration.model.odata.DataEntity
import com.dravivo.integration.model.odata.PublishedODataService
import com.dravivo.integration.model.rest.ModelChangeMode
import com.dravivo.integration.model.services.ModelHttpMethod
import com.dravivo.integration.model.services.ModelHttpMethod.POST
import com.dravivo.integration.odata.publish.HttpRequest
import com.dravivo.integration.odata.publish.ODataPublishMetrics
import com.dravivo.integration.rest.publish.ResponseType
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember

import scala.util.Try

class PostResultProducer(
  service: PublishedODataService,
  entitySetName: String,
  request: HttpRequest,
  operation: ChangeOperationWithBody,
  metrics: ODataPublishMetrics,
  protected val integration: InternalIntegration,
  protected val logger: ILogNode,
  retrieveResource: RetrieveResource,
) extends ChangeWithBodyResultProducer(service, entitySetName, request, metrics, operation, retrieveResource) {
  /**
   * The same verb is given in two forms: the model's HTTP method type and the change request's
   * method type.
   */
  override protected val modelMethod: ModelHttpMethod = POST
  override protected val changeMethod: ChangeRequest.Method = ChangeRequest.Method.Post

  /**
   * An entity that is not insertable fails this capability check, so no POST is allowed on it.
   */
  override protected def hasCapability(entity: DataEntity): Boolean = entity.insertable
  override protected def modelChangeMode(entity: DataEntity): ModelChangeMode = entity.model.insertMode

  override protected def metricsOperation: ODataPublishMetrics.Operation = ODataPublishMetrics.Created

  /**
   * Wraps the created object in Some, so the result fits the Option the base class expects; errors
   * from produceChangedObject pass through unchanged.
   */
  override protected def produceChangedObjectIfPossible(
    context: Context,
    entity: DataEntity,
    validatedRequest: ValidatedChangeRequest,
  ): Either[ResponseType, Option[IDravivoObject]] = produceChangedObject(context, entity, validatedRequest).map(Some(_))

  protected def getInitialObject(context: Context, entity: DataEntity): Either[StatusErrorResponse, IDravivoObject] = {
    // Any exception thrown while instantiating the entity's internal type is logged at trace level
    // and turned into a not-found error response.
    Try(integration.core.instantiate(context, entity.internalName)).toEither.leftMap { exception =>
      logger.trace(s"An exception occurred while creating an object of type '${entity.internalName}'", exception)
      StatusErrorResponse.notFound
    }
  }

  /**
   * The created entity is answered with 201 Created, with its representation when Prefer return=representation.
   */
  protected def statusCode: StatusCode = Created

  override protected def successHeaders(
    context: Context,
    mxObject: Option[IDravivoObject],
    entity: DataEntity,
  ): HttpHeaders = {
    // With no object, the base headers are returned unchanged; otherwise a Location header is
    // appended to them.
    val superHeaders = super.successHeaders(context, mxObject, entity)
    mxObject.fold(superHeaders) { mxObj =>
      val keyValue = entity.keyMembers match {
        // A Left means there are no key attributes, so the object's id is used; for example, id 42
        // in set Orders gives Orders(42).
        case Left(_) => mxObj.getId.toLong.toString
        case Right(attributes) =>
          // Each key attribute is paired with its serialized value, read from the member named by
          // the attribute's internal name.
          attributes.map(a => a -> serializeKeyMember(context, mxObj.getMember(context, a.internalName))) match {
            // A single key is passed in anonymously, multiple keys are passed in as named parameters
            case Seq((_, v)) => v
            // For example, keys OrderId = 7 and Code = A give OrderId=7,Code='A'.
            case vs => vs.map { case (a, v) => s"${a.exposedName}=${v}" }.mkString(",")
          }
      }

      superHeaders.concat(HttpHeaders(Location.name -> s"${entitySetName}(${keyValue})"))
    }
  }

  /**
   * Serializes a key member's value for the OData key syntax inside the Location header.
   */
  private def serializeKeyMember(context: Context, member: IDravivoObjectMember[_]): String = {
    def representation: String = member.parseValueToString(context)

    // Numeric values are written as is, all others are quoted
    member match {
      // Auto-number, decimal, integer and long members are written bare; every other type, such as
      // a string value A, becomes 'A'.
      case _: DravivoAutoNumber | _: DravivoDecimal | _: DravivoInteger | _: DravivoLong => representation
      case _ => s"'$representation'"
    }
  }
}

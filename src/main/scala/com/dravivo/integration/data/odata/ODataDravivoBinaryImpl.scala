/*
 * Exposes an OData media entity's binary content as a lazily fetched member value. It locates the
 * remote record by mapping the local object id to its remote key, builds the entity's `$value`
 * URI, and fetches content or headers through `callWithRetry`'s OData error handling. The entity
 * and service metadata are resolved once, on first use, from the parent entity type name. Every
 * read issues a new request, and writing or ranged reading throws.
 */
package com.dravivo.integration.data.odata

import java.io.{IOException, InputStream, OutputStream}
import java.net.URI

import com.dravivo.basis.action.Context
import com.dravivo.basis.action.user.toContext
import com.dravivo.basis.objectmanagement.DravivoObjectMemberImpl
import com.dravivo.basis.objectmanagement.member.MemberInit
import com.dravivo.basis.value.PrimitiveValue
import com.dravivo.core.objectmanagement.member.DravivoBinary
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.data.internal.InternalIntegrationData
import com.dravivo.integration.util.DravivoValueUtil._
import com.dravivo.shared.util.{Base64Decoder, IOUtils}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive
import org.apache.commons.io.{IOUtils => ApacheIOUtils}

import scala.util.Try

class ODataDravivoBinaryImpl(
    memberInit: MemberInit[InputStream],
    metaPrimitive: IMetaPrimitive,
    providesFeedFactory: () => ServiceProvidesFeed,
    integrationData: () => InternalIntegrationData,
    callWithRetry: CallWithRetry)
  extends DravivoObjectMemberImpl[InputStream](memberInit)
  with DravivoBinary {

  /**
   * Builds the member init from the meta primitive's name and its optional virtual action name.
   */
  def this(
      metaPrimitive: IMetaPrimitive,
      providesFeedFactory: () => ServiceProvidesFeed,
      integrationData: () => InternalIntegrationData,
      callWithRetry: CallWithRetry) = {
    this(
      MemberInit[InputStream](metaPrimitive.getName, Option(metaPrimitive.getVirtualActionName)),
      metaPrimitive,
      providesFeedFactory,
      integrationData,
      callWithRetry)
  }

  /**
   * Looked up once by the parent entity type name; `location` needs it for the data storage guid
   * and the entity set.
   */
  private lazy val oDataEntity: ODataEntity = {
    integrationData().model.oDataEntitiesByEntityTypeName(metaPrimitive.getParent.getName)}

  private lazy val service: ConsumedODataService = {
    integrationData().model.oDataServicesByEntityTypeName(metaPrimitive.getParent.getName)}

  /**
   * Built from the cached service, so the feed factory runs at most once per instance.
   */
  private lazy val providesFeed: ProvidesFeed = providesFeedFactory().fromService(service)

  override def getValue(context: IContext): InputStream = {
    // Read access is checked before any remote call is made.
    checkReadAccess(context)
    callWithRetry.withODataErrorHandling(
      toContext(context),
      service
    ) { implicit httpHeaders: HttpHeaders =>
      providesFeed.callContent(location)
    }.toTry(getMxObject.getId).get.orNull
  }

  override def getValue(context: IContext, start: Long, length: Long): InputStream = notImplemented("getValue(IContext, Long, Long)")

  /**
   * Each call makes its own header request; a missing header gives null, and a non-numeric value
   * throws NumberFormatException.
   */
  override def getLength(context: IContext): java.lang.Long = headers(toContext(context))(HttpHeaders.`Content-Length`).headOption.map[java.lang.Long](_.toLong).orNull

  override def getContentType(context: IContext): String = headers(toContext(context))(HttpHeaders.`Content-Type`).headOption.orNull

  private def headers(context: Context): HttpHeaders = callWithRetry.withODataErrorHandling(
    context,
    service
  ) { implicit httpHeaders: HttpHeaders =>
    providesFeed.callHeaders(location)
  }.toTry(getMxObject.getId).get

  /**
   * Exactly one remote key must match the object id, or the match throws MatchError. For key parts
   * rendering as "1" and "2", the result is `<serviceUrl><entitySet>(1,2)/$value`.
   */
  private def location: URI = {
    val id = getMxObject.getId
    integrationData().remoteKeyMapping.getPKFromDravivoIds(
      oDataEntity.dataStorageGuid,
      id
    ) match { case Seq(key) =>
      // A part whose value yields nothing renders as an empty string.
      val parts = key.map(keyPart => PrimitiveValue(keyPart.value).fold("")(_.mkString)).mkString(",")
      new URI(s"${service.serviceUrl}${oDataEntity.entitySet}($parts)/$$value")
    }
  }

  override def getOriginalValue(context: IContext): InputStream = getValue(context)

  /**
   * Only an IOException during the copy is logged; both streams are closed afterwards either way.
   */
  override def retrieveValue(context: IContext, output: OutputStream): Unit = {
    val input: Option[InputStream] = Option(getValue(context))
    Try {
      input.foreach(ApacheIOUtils.copy(_, output))
    } recover { case e: IOException => getComponent.core.getLogger(LogNodes.ODataConsume).error(e) }
    input.foreach(IOUtils.closeQuietly(_))
    IOUtils.closeQuietly(output)
  }

  override def getFileName(context: IContext): String = null

  /**
   * A new value derived from the current time on each call, so the tag never stays the same
   * between reads.
   */
  override def getETag(context: IContext): String = System.currentTimeMillis.toHexString

  override def getValueFromString(stringValue: String): InputStream = Base64Decoder.decodeAsStream(stringValue)

  override def storeValue(context: IContext, value: InputStream, length: Long): Unit = {
    notImplemented("storeValue(IContext, InputStream, Long)")
  }

  private def notImplemented(method: String) =
    throw new DravivoRuntimeException(s"$method is not implemented for OData media entities")

  /**
   * Keeps every dependency and swaps only the member init.
   */
  override protected def copyWithMemberInit(memberInit: MemberInit[InputStream]): ODataDravivoBinaryImpl =
    new ODataDravivoBinaryImpl(
      memberInit, metaPrimitive, providesFeedFactory, integrationData, callWithRetry)
}

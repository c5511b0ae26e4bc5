/*
 * Builds a consumed OData service from its model and turns OData queries into request locations.
 * The companion `apply` resolves the base URL, static headers, proxy choice, timeout, error
 * handler and remote entities once, and the case class then serves each query from those values.
 * `endpointLocation` maps the query's entity type to its entity set, adds `/$count` when counting,
 * and URL-encodes the query options for the service's OData version. A configured headers
 * microflow can supply extra headers per call, optionally receiving an unauthorized response.
 */
package com.dravivo.integration.data.odata

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.conf.Configuration
import com.dravivo.basis.value.LongValue
import com.dravivo.http.configuration.{InternalProxyConfiguration, NoProxy}
import com.dravivo.http.{HttpHeaders, HttpLocation, UnauthorizedHttpResponse}
import com.dravivo.integration.model.constants.SystemModuleConstants
import com.dravivo.integration.model.microflow.{ExpressionParser, MicroflowExpression}
import com.dravivo.integration.model.microflows.ModelRequestProxyType
import com.dravivo.integration.model.odata.ODataQuery
import com.dravivo.integration.model.rest.{ModelConsumedODataService, ModelODataVersion}
import com.dravivo.integration.util.StringUtil._
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum.Integer
import com.dravivo.util.URLEncoder

case class ConsumedODataService(oDataVersion: ModelODataVersion,
                                oDataEntities: Vector[ODataEntity],
                                proxyConfiguration: Option[InternalProxyConfiguration],
                                serviceUrl: HttpLocation,
                                headers: HttpHeaders,
                                qualifiedName: String,
                                headersMicroflow: Option[HeaderMicroflowDefinition],
                                timeout: Int,
                                errorHandler: Option[ConsumedODataServiceErrorHandler] = None,
                                useQuerySegment: Boolean = false
                               ) {

  import com.dravivo.integration.data.odata.QueryOperationsUtil.RichQueryOperations

  /**
   * Keyed by entity name; if two entities share a name, `toMap` keeps the last one's entity set.
   */
  lazy val entitySetPerEntity: Map[String, String] = {
    oDataEntities.view.map { ent =>
      ent.entity -> ent.entitySet
    }.toMap
  }

  def endpointLocation(query: ODataQuery): HttpLocation = {
    // Throws NoSuchElementException when the query's entity type is not one of this service's
    // entities.
    val entitySetName = entitySetPerEntity(query.entityType.name)
    val countPart = if (query.count) "/$count" else ""
    // Plain concatenation relies on `serviceUrl` ending in "/": base "svc/" with set "Orders" and
    // `count` set gives "svc/Orders/$count".
    val path = s"$serviceUrl$entitySetName$countPart"

    val queryParams = query.operations.toUriQueryComponent(oDataVersion)
    // Only the values are encoded; parameter names are passed through unchanged.
    val encodedQueryParams = queryParams.view.map { case (name, value) => name -> URLEncoder.encode(value) }.toSeq

    HttpLocation(path, encodedQueryParams)
  }

  /**
   * Yields None when no headers microflow is configured; otherwise it runs the microflow with the
   * context and optional unauthorized response, and wraps the result as headers.
   */
  def httpHeadersByMicroflow(context: IContext, httpResponse: Option[UnauthorizedHttpResponse]): Option[HttpHeaders] =
    for {
      microflow <- this.headersMicroflow
      result = microflow.execute(context, httpResponse)
    } yield HttpHeaders(context, result)

}

object ConsumedODataService {

  def apply(model: ModelConsumedODataService,
            remoteEntities: RemoteEntities,
            configuration: Configuration,
            parser: ExpressionParser,
            component: LocalComponent,
           ): ConsumedODataService = {
    implicit val resolver: ExpressionParser = parser

    // Ensures a trailing slash so `endpointLocation` can append the entity set name directly.
    val serviceUrl = {
      val location = HttpLocation.fromMicroflowExpression(model.getHttpConfiguration.getCustomLocation)
      if (location.toString.endsWith("/")) location
      else new HttpLocation(s"$location/")
    }

    // Static headers are resolved once here, with None as the argument.
    val headers = HttpHeaders.fromHttpConfiguration(model.getHttpConfiguration).apply(None)

    val proxyConfiguration: Option[InternalProxyConfiguration] = {
      // Only these three proxy types are matched; any other value raises a MatchError.
      model.getProxyType match {
        case ModelRequestProxyType.OVERRIDE =>
          // The port constant goes through `toInt`, which throws NumberFormatException if it is
          // not numeric.
          Some(InternalProxyConfiguration(
            configuration.getMicroflowConstant(model.getProxyHost),
            configuration.getMicroflowConstant(model.getProxyPort).map(_.toInt),
            configuration.getMicroflowConstant(model.getProxyUsername),
            configuration.getMicroflowConstant(model.getProxyPassword),
          ))
        // NoProxy disables proxying explicitly, while DEFAULTPROXY's None leaves the default proxy
        // in effect.
        case ModelRequestProxyType.NOPROXY =>
          Some(NoProxy)
        case ModelRequestProxyType.DEFAULTPROXY =>
          None
      }
    }

    // Any result other than a LongValue, including no result, gives a timeout of 0.
    val timeout: Int = new MicroflowExpression(model.getTimeoutExpression, parser, Integer).evaluate() match {
      case Some(value: LongValue) => value.value.toInt
      case _ => 0
    }

    // The service and its entities refer to each other, so both are built lazily
    lazy val service: ConsumedODataService = new ConsumedODataService(
      oDataVersion = model.getODataVersion,
      oDataEntities = oDataEntities,
      proxyConfiguration = proxyConfiguration,
      serviceUrl = serviceUrl,
      headers = headers,
      qualifiedName = model.getQualifiedName,
      headersMicroflow = headersMicroflow(model, component),
      timeout = timeout,
      errorHandler = ConsumedODataServiceErrorHandler(model.getErrorHandlingMicroflow, component),
      useQuerySegment = model.useQuerySegment,
    )

    // Declared after `service` but referenced from it; being lazy, it is only evaluated when
    // `service` is forced.
    lazy val oDataEntities = remoteEntities.findEntities(model.getQualifiedName)
      .map { case (modelEntity, source) => ODataEntity(modelEntity, source, remoteEntities, component) }

    // Forcing `service` here builds the entities as part of its construction.
    service
  }

  /**
   * The argument name is taken from the first input parameter whose object type is the HTTP
   * response type, or None if there is none.
   */
  private def headersMicroflow(model: ModelConsumedODataService,
                               localComponent: LocalComponent): Option[HeaderMicroflowDefinition] =
    model.getHeadersMicroflow.toOption
      .map { microflow =>
        val arg = localComponent.microflowEngine()
          .getMicroflowInputParameterTypes(microflow)
          .collectFirst { case (name, dataType) if dataType.getObjectType == SystemModuleConstants.HTTP_RESPONSE => name }
        (microflow, arg)
      }
      .map { case (microflow, arg) => new HeaderMicroflowDefinition(localComponent.core.microflowCall(microflow), arg, localComponent.core) }

}

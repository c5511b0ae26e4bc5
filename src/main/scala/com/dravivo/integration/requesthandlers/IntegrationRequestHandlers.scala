/*
 * Builds the named request handlers that an integration registers, pairing each handler-name
 * constant with a handler instance. Web service, API doc, REST, OData and REST documentation
 * handlers are each built as a sequence that may be empty. They are then joined in that fixed
 * order. Optional modules or processor groups that are absent add nothing, so the result can be
 * empty.
 */
package com.dravivo.integration.requesthandlers

import akka.actor.ActorSystem
import com.dravivo.basis.session.Languages
import com.dravivo.externalinterface.connector.IRequestHandler
import com.dravivo.integration.IntegrationConstants._
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.odata.publish.{ODataDocProcessors, ODataModule, ODataOpenApiProcessors, ODataSwaggerUIProcessors}
import com.dravivo.integration.rest.publish.documentation.{RestOpenApiProcessors, RestServicesOverviewProcessors, StaticRestDocFileProcessors}
import com.dravivo.integration.rest.publish.ApiDocProcessors
import com.dravivo.integration.webservices.publish.PublishedWebserviceModule
import com.dravivo.integration.webservices.publish.documentation.WebserviceDocProcessors

import com.dravivo.logging.ILogNode

/**
  * Request handler factory for Request Handlers in use with an Integration instance
  * This assists us in starting up an integration in the correct way.
  */
object IntegrationRequestHandlers {

  /**
   * Shared empty result, returned when an optional module is absent.
   */
  val noHandlers = Seq.empty[(String, IRequestHandler)]

  /**
    * Create Request Handlers
    */
  def apply(
             webserviceModule: Option[PublishedWebserviceModule],
             integration: InternalIntegration,
             languages: Languages,
             actorSystem: ActorSystem
           ): Seq[(String, IRequestHandler)] = {

    // The API log node is shared by the API doc handler and every OData handler and processor; the
    // REST log node is shared by each REST handler and the REST doc processors.
    lazy val apiLogNode = integration.core getLogger IntegrationApiLogNodeName
    lazy val restLogNode = integration.core getLogger RestPublishLogNodeName

    val webServiceHandlers: Seq[(String, IRequestHandler)] =
      // A module with no published services counts as absent and adds no handlers. fold makes the
      // module implicit for the constructors below.
      webserviceModule
        .filter(_.hasPublishedServices)
        .fold(noHandlers)(implicit module => {
          val wsLogNode = integration.core getLogger WebServicesLogNodeName

          val wsDocProcessors = Vector(
            new WebserviceDocProcessors(integration, module, wsLogNode)
          )

          val wsDocHandler =
            new ProcessorRequestHandler(
              WebServiceDocumentationHandler,
              wsDocProcessors
            )(wsLogNode)

          // Two entries: the service handler and its documentation handler.
          Seq(
            WebServiceHandler              -> new WebserviceRequestHandler(module),
            WebServiceDocumentationHandler -> wsDocHandler
          )
        })

    val apiDocHandlers: Seq[(String, IRequestHandler)] =
      // Each value returned here is wrapped alone in a ProcessorRequestHandler under the
      // ApiDocHandler name.
      ApiDocProcessors(integration, apiLogNode)
        .map(
          apiDocProcessors =>
            ApiDocHandler -> new ProcessorRequestHandler(ApiDocHandler, Vector(apiDocProcessors))(
              apiLogNode
            )
        )
        .toSeq

    val restHandlers: Seq[(String, IRequestHandler)] =
      // One handler per REST service handler name in the model, keyed by that name's string.
      integration.model.restServiceHandlerNames map { handlerName =>
        handlerName.name -> new RestRequestHandler(handlerName, integration)(restLogNode)
      }

    val oDataHandlers = createODataHandlers(integration, languages, actorSystem, apiLogNode)

    val restDocProcessors =
      // flatten drops builders that produced nothing. For example, if only the overview and
      // OpenAPI builders yield processors, the vector holds two.
      Vector(
        RestServicesOverviewProcessors(integration, restLogNode),
        StaticRestDocFileProcessors(integration, restLogNode),
        RestOpenApiProcessors(integration, restLogNode)
      ).flatten

    val restDocHandlers: Seq[(String, IRequestHandler)] =

      // The REST doc handler is registered only when at least one processor remains.
      if (restDocProcessors.nonEmpty) {
        val restDocRequestHandler =
          new ProcessorRequestHandler(RestDocHandler, restDocProcessors)(
            restLogNode
          )
        Seq(RestDocHandler -> restDocRequestHandler)
      } else {
        Nil
      }

    // Entries keep this order, and names are not deduplicated.
    webServiceHandlers ++ apiDocHandlers ++ restHandlers ++ oDataHandlers ++ restDocHandlers
  }

  private def createODataHandlers(
                                   integration: InternalIntegration,
                                   languages: Languages,
                                   actorSystem: ActorSystem,
                                   apiLogNode: ILogNode
                                 ) =
    // Gives noHandlers when ODataModule yields no module. Otherwise the module becomes implicit
    // for the service handler.
    ODataModule(integration, languages)(actorSystem)
      .fold(noHandlers)(implicit module => {
        // All three documentation processors log to the API log node.
        val oDataDocProcessors = Vector(
          new ODataDocProcessors(integration)(apiLogNode),
          new ODataOpenApiProcessors(integration)(apiLogNode),
          new ODataSwaggerUIProcessors(integration)(apiLogNode)
        )

        val oDataDocHandler =
          new ProcessorRequestHandler(ODataDocHandler, oDataDocProcessors)(
            apiLogNode
          )

        Seq(
          ODataHandler    -> new ServiceRequestHandler(module),
          ODataDocHandler -> oDataDocHandler
        )
      })

}

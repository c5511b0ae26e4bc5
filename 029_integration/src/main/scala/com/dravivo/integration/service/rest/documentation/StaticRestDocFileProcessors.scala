package com.dravivo.integration.service.rest.documentation

import akka.http.scaladsl.model.{ContentTypes, HttpCharsets}
import akka.http.scaladsl.model.MediaTypes.{`application/javascript`, `text/css`}
import com.dravivo.integration.IntegrationConstants.RestDocHandler
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.rest.ModelPublishedRestService
import com.dravivo.integration.service.PathProcessors
import com.dravivo.integration.util.ResourceUtil
import com.dravivo.integration.util.StringUtil._
import com.dravivo.logging.ILogNode

import scala.util.matching.Regex

class StaticRestDocFileProcessors(integration: InternalIntegration,
                                  override val logger: ILogNode) extends PathProcessors {

  private val servicePathGroupName = "servicePath"

  private val indexReplacements: Map[String, String] = Map(
    "\"./" -> s"""\"/$RestDocHandler""",
    """<link rel="icon"[^>]*/>""" -> "",
    "https://petstore.swagger.io/v2/" -> "{absoluteUrl}{servicePath}/",
    """<script src="./""" -> "<script src=\"{relativeUrl}",
    // Replaces the download url plugin with one that hides the top bar
    """SwaggerUIBundle\.plugins\.DownloadUrl""" -> "function () { return { components: { Topbar: function() { return null; } } } }"
  )

  private val css = `text/css`.withCharset(HttpCharsets.`UTF-8`)
  private val javascript = `application/javascript`.withCharset(HttpCharsets.`UTF-8`)

  private val swaggerIndexContent = ResourceUtil.fromResource("/com/dravivo/integration/resources/rest/swagger_ui_3_40/index.html")
  private val indexContent = indexReplacements.foldLeft(swaggerIndexContent) { (prev, r) =>
    prev.replaceAll(r._1, r._2)
  }
  private val swaggerUiCssContent = ResourceUtil.fromResource("/com/dravivo/integration/resources/rest/swagger_ui_3_40/swagger-ui.css")
  private val swaggerUiBundleContent = ResourceUtil.fromResource("/com/dravivo/integration/resources/rest/swagger_ui_3_40/swagger-ui-bundle.js")
  private val swaggerUiStandalonePresetContent = ResourceUtil.fromResource("/com/dravivo/integration/resources/rest/swagger_ui_3_40/swagger-ui-standalone-preset.js")

  override val processors: Vector[(Regex, Processor)] = Vector(
    """^swagger-ui.css$""".r -> serveContent(swaggerUiCssContent, css),
    """^swagger-ui-bundle.js$""".r -> serveContent(swaggerUiBundleContent, javascript),
    """^swagger-ui-standalone-preset.js$""".r -> serveContent(swaggerUiStandalonePresetContent, javascript),
    s"""^(.*)/$$""".r(servicePathGroupName) -> redirectWhenServiceExists,
    s"""^(.*)$$""".r(servicePathGroupName) -> serveIndexContent
  )

  private def serveIndexContent: Processor = (restRequest, onContextCreated) => {
    val servicePath = restRequest.pathMatch.group(servicePathGroupName)

    if (integration.model.restServices.exists(serviceHasPath(_, servicePath))) {
      val absoluteUrl = integration.http.getRootUrl(restRequest.request).concatUrl(RestDocHandler)
      val relativeUrl = absoluteUrl.toUri.getPath

      val content = indexContent.replace(Map(
        "{relativeUrl}" -> relativeUrl,
        "{absoluteUrl}" -> absoluteUrl,
        "{servicePath}" -> servicePath
      ))

      serveContent(content, ContentTypes.`text/html(UTF-8)`)(restRequest, onContextCreated)
    } else None
  }

  private def serviceHasPath(service: ModelPublishedRestService, path: String): Boolean = {
    val servicePath = service.getPath

    if (servicePath.endsWith("/"))
      servicePath == s"$path/"
    else servicePath == path
  }

  private def redirectWhenServiceExists: Processor = (restRequest, onContextCreated) => {
    val servicePath = restRequest.pathMatch.group(servicePathGroupName)

    if (integration.model.restServices.exists(serviceHasPath(_, servicePath)))
      redirectStripSlash(restRequest, onContextCreated)
    else None
  }
}

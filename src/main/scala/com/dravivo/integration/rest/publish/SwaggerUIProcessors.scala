/*
 * Serves a Swagger UI page for REST services. Stylesheets, scripts and their source maps come from
 * the swagger-ui webjar, and any other path is taken as a service path. The bundled index page is
 * rewritten once, at initialisation, into a template with placeholders. Each request fills those
 * placeholders with URLs built from the request's root URL and docHandler. A service path with a
 * trailing slash is redirected, and an unknown service yields None.
 */
package com.dravivo.integration.rest.publish

import akka.http.scaladsl.model.{ContentType, ContentTypes, HttpCharsets, MediaTypes}
import com.dravivo.http.internal.InternalHttp
import com.dravivo.integration.util.ResourceUtil
import com.dravivo.integration.util.StringUtil.RichString

import scala.util.matching.Regex

trait SwaggerUIProcessors extends PathProcessors {
  protected def http: InternalHttp

  protected def docHandler: String

  protected def serviceExists(servicePath: String): Boolean

  protected def filename: String

  // Regex patterns applied to the stock Swagger UI index page, with their replacements
  private val indexReplacements = List(
    """<script src="./""" -> """<script src="{relativeUrl}""",
    """"./""" -> s""""/$docHandler""",
    """<link rel="icon"[^>]*/>""" -> "",
    "https://petstore.swagger.io/v2/swagger.json" -> "{absoluteUrl}{servicePath}/{filename}",
    """SwaggerUIBundle\.plugins\.DownloadUrl""" -> """function () { return { components: { Topbar: function() { return null; } } } }"""
  )

  private val css = MediaTypes.`text/css`.withCharset(HttpCharsets.`UTF-8`)

  private val javascript = MediaTypes.`application/javascript`.withCharset(HttpCharsets.`UTF-8`)

  // The style sheets and scripts are those of org.webjars:swagger-ui (the version in the pom).
  private def swaggerResource(fileName: String) = ResourceUtil.fromResource(s"/META-INF/resources/webjars/swagger-ui/5.17.14/$fileName")

  // Since Swagger UI 4.9 the stock index page loads its set-up from swagger-initializer.js; this page holds it inline.
  private val swaggerIndexContent = ResourceUtil.fromResource("/com/dravivo/integration/resources/rest/swagger_ui/index.html")

  /**
   * Replacements run in list order as regexes. The script rule must run before the generic "./
   * rule, which would otherwise turn script sources into docHandler paths.
   */
  private val indexContent = indexReplacements.foldLeft(swaggerIndexContent)((prev, r) => prev.replaceAll(r._1, r._2))

  private val staticFiles: Vector[(Regex, Processor)] = {
    val files = List(
      "swagger-ui.css" -> css,
      "swagger-ui-bundle.js" -> javascript,
      "swagger-ui-standalone-preset.js" -> javascript
    )

    // Each file also gets a source-map entry served as JSON, for example swagger-ui.css.map.
    val allFiles = files ++ files.map(f => (f._1 + ".map", ContentType(MediaTypes.`application/json`)))

    // Names are quoted and anchored, so the dots match literally and only the exact file name
    // matches. Each file's content is read once, here.
    allFiles.map(f => ("^" + Regex.quote(f._1) + "$").r -> serveContent(swaggerResource(f._1), f._2)).toVector
  }

  /**
   * The final catch-all pattern also matches the static file names and trailing-slash paths, so
   * those patterns are listed ahead of it.
   */
  override val processors: Vector[(Regex, Processor)] = staticFiles ++ Vector(
    "^(?<servicePath>.*)/$".r -> redirectWhenServiceExists,
    "^(?<servicePath>.*)$".r -> serveIndexContent
  )

  private def serveIndexContent: Processor = (restRequest, onContextCreated) => {
    val servicePath = restRequest.pathMatch.group("servicePath")

    if (serviceExists(servicePath)) {
      val absoluteUrl = http.getRootUrl(restRequest.request).concatUrl(docHandler)
      // Only the path part of absoluteUrl is kept for script tags, so they load from whatever host
      // served the page.
      val relativeUrl = absoluteUrl.toUri.getPath

      val replacements = Map(
        "{relativeUrl}" -> relativeUrl,
        "{absoluteUrl}" -> absoluteUrl,
        "{servicePath}" -> servicePath,
        "{filename}" -> filename
      )

      val content = indexContent.replace(replacements)

      serveContent(content, ContentTypes.`text/html(UTF-8)`)(restRequest, onContextCreated)
    } else {
      // None marks the path as unhandled when no such service exists.
      None
    }
  }

  private def redirectWhenServiceExists: Processor = (restRequest, onContextCreated) => {
    val servicePath = restRequest.pathMatch.group("servicePath")

    if (serviceExists(servicePath)) {
      redirectStripSlash(restRequest, onContextCreated)
    } else {
      None
    }
  }
}

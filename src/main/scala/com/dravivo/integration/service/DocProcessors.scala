/*
 * Serves an HTML API documentation page and the web font it uses through the path-based
 * processors. The template is read once when the trait is initialised, and `serveApiDoc` fills its
 * ${title}, ${body} and ${root} placeholders by plain string replacement. `requiredResources` maps
 * the font path to a processor that opens a fresh font stream on every request and labels it
 * application/font-woff.
 */
package com.dravivo.integration.service

import java.io.InputStream

import akka.http.scaladsl.model.{ContentType, ContentTypes, MediaTypes}
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.model.PrimitiveValue
import com.dravivo.integration.util.ResourceUtil

import scala.util.matching.Regex

/**
  * Include this trait to enable automatic API Documentation publication.
  */
trait DocProcessors extends PathProcessors {
  private val woff = MediaTypes.`application/font-woff`

  private def openSansWoff: InputStream =
    getClass.getResourceAsStream("/com/dravivo/integration/resources/OpenSans-Light-webfont.woff")

  private val template: String = ResourceUtil.fromResource("/com/dravivo/integration/resources/apidoc.html")

  protected val requiredResources: Vector[(Regex, Processor)] = Vector(
    """^fonts/OpenSans-Light-webfont\.woff$""".r -> { restRequest =>
      Some(ValueResponse(PrimitiveValue(openSansWoff), HttpHeaders().set(HttpHeaders.`Content-Type`, ContentType(woff).value)))
    }
  )

  protected def serveApiDoc(title: String, body: String, root: String = ""): Processor = {
    val content = template.replace("${title}", title).replace("${body}", body).replace("${root}", root)
    serveContent(content, ContentTypes.`text/html(UTF-8)`)
  }
}

/*
 * Serves the API documentation page by filling an HTML template loaded from resources, and answers
 * any request path matching the font regex with the bundled woff font.
 */
package com.dravivo.integration.rest.publish

import java.io.InputStream

import akka.http.scaladsl.model.ContentTypes.`text/html(UTF-8)`
import akka.http.scaladsl.model.{ContentType, MediaTypes}
import com.dravivo.basis.action.Context
import com.dravivo.integration.util.ResourceUtil
import com.dravivo.http.HttpHeaders

import scala.util.matching.Regex

trait DocProcessors extends PathProcessors {
    /**
     * A def rather than a val, so each font request opens a fresh classpath stream instead of
     * reusing one already consumed.
     */
    private def openSansWoff: InputStream = getClass.getResourceAsStream("/com/dravivo/integration/resources/OpenSans-Light-webfont.woff")

    private val template = ResourceUtil.fromResource("/com/dravivo/integration/resources/apidoc.html")

    protected val requiredResources: Vector[(Regex, Processor)] = Vector(
        """^fonts/OpenSans-Light-webfont\.woff$""".r -> { (_: RequestType, _: Context => Unit) =>
            Some(ValueResponse(openSansWoff, ContentType(MediaTypes.`font/woff`), HttpHeaders()))
        }
    )

    protected def serveApiDoc(title: String, body: String, root: String = ""): Processor = {
        // Placeholders are replaced in sequence, so `${body}` or `${root}` text inside the title,
        // or `${root}` inside the body, is substituted too.
        val content = template
            .replace("${title}", title)
            .replace("${body}", body)
            .replace("${root}", root)

        serveContent(content, `text/html(UTF-8)`)
    }
}

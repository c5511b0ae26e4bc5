/*
 * Serves an HTML index page linking to the OData and SOAP documentation pages, listing only the
 * kinds the integration model actually publishes. processRequest sets UTF-8 HTML headers, collects
 * the links through the two private helpers, and renders them with the public API documentation
 * template.
 */
package com.dravivo.integration.documentation

import java.nio.charset.StandardCharsets

import com.dravivo.http.ContentType
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.webservices.publish.documentation.PublicHTMLDocumentationBuilder
import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.m2ee.api.IMxRuntimeResponse

class ApiDocCallHandler(integration: InternalIntegration) {
  private def addODataApiLink(sb: StringBuilder): Unit = {
    // The link is added only when at least one OData service path exists; otherwise nothing is
    // appended.
    if (integration.model.oDataServicesByPath.nonEmpty)
      sb.append("""<li><a href="../odata-doc/">OData API documentation</a></li>""")
  }

  private def addWSDocLink(sb: StringBuilder): Unit = {
    if (integration.model.publishedVersionsByService.nonEmpty)
      sb.append("""<li><a href="../ws-doc/">SOAP Web Service documentation</a></li>""")
  }

  def processRequest(request: IMxRuntimeRequest, response: IMxRuntimeResponse): Unit = {
    response.setCharacterEncoding(StandardCharsets.UTF_8.toString)
    response.setContentType(ContentType.`text/html`)
    val writer = response.getWriter
    try {
      val builder = new PublicHTMLDocumentationBuilder(integration.core, PublicHTMLDocumentationBuilder.ApiDocTemplate)
      val bodyBuilder = new StringBuilder()
      addODataApiLink(bodyBuilder)
      addWSDocLink(bodyBuilder)
      builder.writeTitle("Dravivo API documentation")
      // If neither kind is published, the body is an empty list, "<ul></ul>".
      builder.writeBody(s"<ul>${bodyBuilder.toString}</ul>")
      writer.write(builder.build)
    } catch {
      case e: java.io.IOException =>
        writer.write(s"An error occurred when generating API documentation: ${e.getMessage}")
        response.setStatus(500)
    } finally {
      // The writer closes after success or a caught IOException; other exceptions still propagate
      // after closing.
      writer.close()
    }
  }
}

/*
 * Renders an HTML page listing published resources. Subclasses give title, resource map and
 * handler. write builds the list first, fills the template builder, then sends the result to the
 * writer and closes it.
 */
package com.dravivo.integration.documentation

import java.io.Writer

import com.dravivo.integration.model.integration.ModelPublishedRestServiceBase
import com.dravivo.integration.webservices.publish.documentation.PublicHTMLDocumentationBuilder

abstract class ApiDocRepresentation(writer: Writer) {

  val builder = new PublicHTMLDocumentationBuilder(PublicHTMLDocumentationBuilder.ApiDocTemplate)

  def write {
    val resources = buildResourcesAsHTML

    builder.writeTitle(getTitle)
    builder.writeBody(resources)

    // On an IOException an error text is written instead and the first exception is not rethrown.
    // If that write also fails, the second error is attached as suppressed and the first is
    // thrown.
    try {
      writer.write(builder.build)
    } catch {
      case ioe: java.io.IOException =>
        try {
          writer.write(s"There was an error generating API documention: ${ioe.getMessage})")
        } catch {
          case e: java.io.IOException =>
            ioe.addSuppressed(e)
            throw ioe
        }
    } finally {
      // Runs on every path, so the writer is closed after write returns or throws.
      writer.close()
    }
  }

  protected def getResources: Map[String, ModelPublishedRestServiceBase]
  protected def getHandler: String
  protected def getTitle: String

  protected def buildResourcesAsHTML: String = {
    // This local builder shadows the template builder field and collects only the list markup.
    val builder = new StringBuilder
    val resources = getResources

    if (resources.isEmpty) {
      builder.append("<p>Currently, there are no published resources available.</p>")
    }
    else {
      builder.append("<ul>")

      resources.foreach { case (path, _) =>
        // The handler and path are joined with no separator. Handler odata/ and path orders give
        // href ../odata/orders.
        builder.append(s"""<li><a href="../$getHandler$path">$path</a></li>""")
      }

      builder.append("</ul>")
    }

    builder.toString
  }
}

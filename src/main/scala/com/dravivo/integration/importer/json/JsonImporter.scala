/*
 * Imports a JSON input stream as objects for a mapping by handing it to a streaming handler built
 * through the injected factory. importStream calls parse directly when the commit type is NO and
 * runs it through context.withTransaction for any other commit type. parseJson closes the stream
 * and, when the import limit stops the parse, returns the objects gathered so far. log can buffer
 * the whole stream to trace it before parsing. A request with validation fails without the stream
 * being read.
 */
package com.dravivo.integration
package importer
package json

import com.fasterxml.jackson.core.JsonParseException
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.util.AutoCloseableUtil.using
import com.dravivo.integration.util.ContextUtil.RichContext
import com.dravivo.integration.util.StringUtil.RichString
import com.dravivo.integration.util.ThrowableUtil.RichThrowable
import com.dravivo.model.microflows.ModelCommitEnum
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

import java.io.InputStream
import scala.util.{Failure, Success, Try}

class JsonImporter(integration: InternalIntegration, context: IContext, handlerFactory: Wire.JsonStreamingHandlerFactory) extends StreamImporter {
  private val logger = integration.core.getLogger(IntegrationConstants.JsonImportLogNodeName)

  override def importStream(stream: InputStream, parameter: ImportParameter): Try[List[IDravivoObject]] = {
    val handler = handlerFactory.apply(integration, context, logger, parameter)
    val mappingName = parameter.mapping.getName
    if (logger.isDebugEnabled) logger.debug(s"Initializing json importer for mapping '$mappingName'")

    // parse is a def rather than a val so that it runs inside withTransaction; a val would parse
    // before the transaction began.
    def parse: Try[List[IDravivoObject]] =
      if (parameter.useValidation) Failure(new DravivoRuntimeException("Validation in JSON importing is not supported yet."))
      else parseJson(handler, stream, mappingName)

    val result = parameter.commitType match {
      case ModelCommitEnum.NO => parse
      case _                  => context.withTransaction { parse }
    }

    if (logger.isDebugEnabled) logger.debug(s"Finished importing json for mapping '$mappingName'")
    result
  }

  private def parseJson(handler: JsonStreamingHandler, jsonStream: InputStream, mappingName: String): Try[List[IDravivoObject]] = using(jsonStream) { in =>
    using(log(in, s"Importing JSON using the mapping '$mappingName'")) { jsonSource =>
      Try {
        handler.parse(jsonSource)
      } match {
        case Success(r) => Success(r)
        // The handler throws LimitImportException once the import limit is hit, so reaching it
        // here counts as success: finish is called and the partial results are returned.
        case Failure(e) if e.isCausedBy[LimitImportException] =>
          handler.finish()
          Success(handler.getResults)
        // Parser-level errors are rewrapped as ImportParseException with an "Error parsing JSON."
        // prefix. Existing ImportParseException and DravivoRuntimeException pass through unchanged,
        // and anything else is wrapped in DravivoRuntimeException.
        case Failure(e) => e match {
          case i: ImportParseException => Failure(i)
          case j: JsonParseException => Failure(new ImportParseException(s"Error parsing JSON. ${j.getMessage}", Some(j)))
          case j: NoSuchElementException => Failure(new ImportParseException(s"Error parsing JSON. ${j.getMessage}", Some(j)))
          case j: IllegalArgumentException => Failure(new ImportParseException(s"Error parsing JSON. ${j.getMessage}", Some(j)))
          case j: org.xml.sax.SAXException => Failure(new ImportParseException(s"Error parsing JSON. ${j.getMessage}", Some(j)))
          case m: DravivoRuntimeException => Failure(m)
          case _ => Failure(new DravivoRuntimeException(e))
        }
      }
    }
  }

  /**
   * With trace logging on, the whole content is read into memory, logged after the message with no
   * separator, and replayed as a new stream, while the original stream is closed by using.
   * Otherwise the stream is returned untouched.
   */
  private def log(stream: InputStream, message: String): InputStream =
    if (logger.isTraceEnabled) using(stream) { in =>
      val builder = new StringBuilder(message)
      val content = scala.io.Source.fromInputStream(in).mkString
      builder.append(content)
      logger.trace(builder.toString())
      content.toInputStream
    }
    else stream
}

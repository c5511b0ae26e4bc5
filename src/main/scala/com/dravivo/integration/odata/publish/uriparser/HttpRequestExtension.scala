package com.dravivo.integration.odata.publish.uriparser

import java.io.InputStream
import java.nio.charset.Charset

import com.dravivo.basis.component.InternalCore
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.model.constants.SystemModuleConstants
import com.dravivo.integration.odata.publish.HttpRequest
import com.dravivo.integration.util.InputStreamUtil._
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

import scala.util.Try

object HttpRequestExtension {
  /**
   * As a value class, calling these methods usually needs no wrapper allocation.
   */
  implicit final class Extension(val self: HttpRequest) extends AnyVal {
    /**
      * Get the base URL from the request.
      *
      * @return Base URL from request
      */
    def hostURLFromRequest: Option[String] = {
      def getFirstHeader(key: String): Option[String] = self.headers(key).headOption

      // Only the first Host value is used and kept as sent, port included; with no Host header the
      // result is None.
      getFirstHeader("Host").map { hostUrl =>
        val isSecure = self.uri.scheme == "https"
        val hasProto = getFirstHeader("X-Forwarded-Proto").exists(_.equalsIgnoreCase("https"))
        val hasScheme = getFirstHeader("X-Forwarded-Scheme").exists(_.equalsIgnoreCase("https"))

        // Any one of the three signals makes it https. Only the first value of each forwarded
        // header counts, matched case-insensitively, so "HTTPS" also qualifies.
        val protocol = if (isSecure || hasProto || hasScheme) "https://" else "http://"

        s"$protocol$hostUrl"
      }
    }

    /**
      * Return the host URL from the request headers if possible.
      * If it is not possible to determine it from the request, fall-back to the application root URL.
      *
      * Note that that the application root URL is not reliable in combination with a reverse proxy!
      *
      * @return Host URL
      */
    def rootUrl(http: com.dravivo.http.internal.InternalHttp): String = {
      hostURLFromRequest.getOrElse {
        http.logger.warn("HTTP header 'Host' could not be determined, defaulting to application root URL.")
        http.getApplicationRootUrl
      }
    }

    /**
      * Determine the charset from the Accept-Charset HTTP header.
      *
      * @return Charset from HTTP header if specified, JVM default otherwise
      */
    def charset: Charset = self.headers
      .getFirst(HttpHeaders.`Accept-Charset`)
      .flatMap(name => Try(Charset.forName(name)).toOption)
      .getOrElse(Charset.defaultCharset())

    def toHttpRequestObject(core: InternalCore, context: IContext, content: String): IDravivoObject = {
      val httpRequestObject = core.instantiateLocal(context, SystemModuleConstants.HTTP_REQUEST, true)
      httpRequestObject.setValue(context, SystemModuleConstants.HTTP_MESSAGE_HTTP_VERSION, self.httpVersion)
      httpRequestObject.setValue(context, SystemModuleConstants.HTTP_REQUEST_URI, self.uri.toString)
      httpRequestObject.setValue(context, SystemModuleConstants.HTTP_MESSAGE_CONTENT, content)
      // Runs after the request object exists, because every header links to its id.
      createHttpHeaderObjects(core, context, httpRequestObject)
      httpRequestObject
    }

    def toHttpRequestObject(core: InternalCore, context : IContext, inputStream: InputStream) : IDravivoObject =
      // The whole stream is read into memory as a single string.
      toHttpRequestObject(core, context, inputStream.mkString())

    private def createHttpHeaderObjects(core: InternalCore, context: IContext, httpMessage: IDravivoObject): Unit = {
      // Creates one header object per name/value pair the headers yield, each associated with the
      // request.
      self.headers.foreach {
        case (headerName, headerValue) =>
          val newHeader = core.instantiateLocal(context, SystemModuleConstants.HTTP_HEADER, false)
          newHeader.setValue(context, SystemModuleConstants.HTTP_HEADER_KEY, headerName)
          newHeader.setValue(context, SystemModuleConstants.HTTP_HEADER_VALUE, headerValue)
          newHeader.setValue(context, SystemModuleConstants.HTTP_HEADERS_ASSOCIATION, httpMessage.getId)
      }
    }
  }
}

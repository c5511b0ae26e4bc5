/*
 * Builds and reads request URIs and query strings for IMxRuntimeRequest. Parameter maps hold an
 * array of values per key. Resource paths lose a leading OData handler segment before use, and
 * query strings can be URL-decoded for messages and path matching.
 */
package com.dravivo.integration.rest

import com.dravivo.integration.IntegrationConstants
import com.dravivo.integration.util.StringUtil._
import com.dravivo.m2ee.api.IMxRuntimeRequest

import scala.jdk.CollectionConverters._

object RequestUtil {

  def buildUri(uri: String, params: Map[String, Array[String]]): String = {
    // Map("a" -> Array("1","2"), "b" -> Array("x")) gives "uri?a=1,2&b=x", and an empty map gives
    // the bare uri. Values are not encoded here; encodeParamValues does that.
    val paramsString = params map { case (key, values) => s"$key=${values.mkString(",")}" } mkString "&"
    s"$uri${if (paramsString.isEmpty) "" else "?"}$paramsString"
  }

  def encodeParamValues(params: Map[String, Array[String]]): Map[String, Array[String]] =
    params map { case (key, values) => key -> values.map(_.encodedUrl) }

  def getParams(request: IMxRuntimeRequest): Map[String, Array[String]] =
    request.getHttpServletRequest.getParameterMap.asScala.toMap

  def getParamsString(request: IMxRuntimeRequest, decode: Boolean): String =
    Option(request.getHttpServletRequest.getQueryString) match {
      case Some(queryString) => (if (decode) queryString.toDecodedUrl else queryString)
      case None => ""
    }

  def getRequestUriWithParams(request: IMxRuntimeRequest, decode: Boolean): String = {
    val params = getParamsString(request, decode = decode)
    val paramsString = if (params.isEmpty) "" else s"?$params"
    s"${getRequestUri(request)}$paramsString"
  }

  def getResourcePathWithQuery(request: IMxRuntimeRequest, servicePath: String): String =
    // Removes every occurrence of servicePath, not only a leading one, from the decoded path and
    // query.
    getRequestUriWithParams(request, decode = true).replace(servicePath, "")

  def getRequestUri(request: IMxRuntimeRequest): String = if (hasRoot(request, IntegrationConstants.ODataHandler)) {
    // Only the first match is removed: with handler name H, "/H/Items" becomes "/Items".
    request.getResourcePath.replaceFirst(s"/${IntegrationConstants.ODataHandler}", "")
  } else {
    request.getResourcePath
  }

  def hasRoot(request: IMxRuntimeRequest, root: String): Boolean = request.getResourcePath.startsWith(s"/$root")

  def getUpdatedParams(params: Map[String, Array[String]], paramKey: String, newParamValue: String): Map[String, Array[String]] =
    // Drops any existing values for the key and stores the new value as a single-element array.
    params - paramKey + (paramKey -> Array(newParamValue))

  def getCannotProcessUriMessage(request: IMxRuntimeRequest): String = {
    val params = getParamsString(request, decode = true)
    val paramsMessage = if (params.isEmpty) "" else s" with params '$params'"
    s"Server cannot process the given uri '${getRequestUri(request)}'$paramsMessage."
  }

  def fullUri(request: IMxRuntimeRequest): String = {
    val requestUrl = getRequestUri(request)
    val paramsString = getParamsString(request, decode = true)
    if (paramsString.isEmpty) requestUrl else s"$requestUrl?$paramsString"
  }

}

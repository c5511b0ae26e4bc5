package com.dravivo.integration.actions

import com.dravivo.integration.util.StringUtil.RichString
import com.dravivo.util.{URLEncoder => DravivoUrlEncoder}

/**
  * {{url}} => {{url}}{?{{query_param}}*}
  * {{query_param}} => {{param_name}}={{param_value}}
  *
  * Note that this is a very simple/naïve implementation that only works with the above grammar.
  */
object QueryStringEncoder {

  def encode(url: String): String = {
    // Only the part after the first '?' is encoded; the host and path pass through unchanged.
    val (hostPath, query) = url.splitOnFirst('?')
    val encodedQuery = query.map("?" + encodeQueryString(_)).getOrElse("")
    hostPath + encodedQuery
  }

  private def encodeQueryString(queryString: String) = {
    val params = queryString
      .split("&")
      .map(param => {
        // A pair without '=' still comes out as "name=".
        val (name, value) = param.splitOnFirst('=')
        (
          DravivoUrlEncoder.encode(name),
          value.map(DravivoUrlEncoder.encode).getOrElse("")
        )
      })
    params.map{case (k, v) => k + "=" + v}.mkString("&")
  }
}

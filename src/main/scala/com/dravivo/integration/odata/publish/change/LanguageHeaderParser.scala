/*
 * Reads only the first Accept-Language header and returns its language ranges in header order; a
 * missing header, or one that does not parse as Accept-Language, yields an empty list.
 */
package com.dravivo.integration.odata.publish.change

import akka.http.scaladsl.model.HttpHeader.ParsingResult
import akka.http.scaladsl.model.headers.{`Accept-Language`, LanguageRange}
import akka.http.scaladsl.model.HttpHeader
import com.dravivo.http.HttpHeaders

object LanguageHeaderParser {
  def apply(headers: HttpHeaders): List[LanguageRange] =
    headers
      .getFirst(com.dravivo.http.HttpHeaders.`Accept-Language`)
      .map(HttpHeader.parse(com.dravivo.http.HttpHeaders.`Accept-Language`, _))
      .collect { case ParsingResult.Ok(al: `Accept-Language`, _) => al }
      .toList
      .flatMap(_.languages)
}

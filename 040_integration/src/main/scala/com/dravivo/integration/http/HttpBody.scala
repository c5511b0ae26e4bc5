package com.dravivo.integration.http

import java.io.InputStream

import org.apache.http.HttpEntity
import org.apache.http.entity.InputStreamEntity

/**
 * A request body read from a stream.
 */
case class HttpBody(stream: InputStream) {
  def toEntity: HttpEntity = new InputStreamEntity(stream)
}

package com.dravivo.integration.http

import java.io.{ByteArrayInputStream, InputStream}

import org.apache.http.HttpEntity
import org.apache.http.entity.{ContentType, InputStreamEntity}

/**
 * A request body read from a stream, of a known length (-1: unknown) and content type.
 */
case class HttpBody(stream: InputStream, length: Long = -1, contentType: Option[ContentType] = None) {
  def toEntity: HttpEntity = new InputStreamEntity(stream, length, contentType.orNull)
}

object HttpBody {
  def apply(bytes: Array[Byte], contentType: Option[ContentType]): HttpBody =
    HttpBody(new ByteArrayInputStream(bytes), bytes.length.toLong, contentType)
}

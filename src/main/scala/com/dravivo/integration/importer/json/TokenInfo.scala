/*
 * Holds one JSON token with the path where it was read and its optional text value.
 */
package com.dravivo.integration.importer.json

import com.fasterxml.jackson.core.JsonToken
import com.dravivo.integration.mapping.Path

final case class TokenInfo(token: JsonToken, path: Path, value: Option[String])

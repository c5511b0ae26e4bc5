/*
 * Exposes a JsonParser as a TokenInfo iterator by delegating to an AttributeFirst pass over a root
 * ObjectSchema that wraps the given schemas.
 */
package com.dravivo.integration.importer.json

class AttributeFirstJsonParser(jsonParser: JsonParser, schema: Iterable[JsonImportMappingSchema])
  extends Iterator[TokenInfo] {

  // first schema element that knows the token's full path
  private val findInSchema = (token: TokenInfo) =>
    schema.map { rootObject => rootObject.findByPath(token.path.fullPath)}.collectFirst { case Some(x) => x}

  /**
   * Built on the first hasNext or next call, not when this parser is constructed.
   */
  private lazy val it = new AttributeFirst(
    jsonParser,
    findInSchema,
    new ObjectSchema("root", schema)).apply()

  override def hasNext: Boolean = it.hasNext

  override def next(): TokenInfo = it.next()
}

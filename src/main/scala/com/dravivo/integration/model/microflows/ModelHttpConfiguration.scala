/*
 * Holds the HTTP part of a call as model data: a location given as an expression or an optional
 * template, a method, and an ordered list of headers, each a ModelHttpHeaderEntry with a key and a
 * value expression. Both types are built by their companion apply from ModelData, which looks up
 * each field under the name in its @ModelProperty annotation; HeaderEntries is read as a sequence
 * whose element type the annotation's elementType names.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.integration.model.services.ModelHttpMethod
import com.dravivo.model.microflows.ModelStringTemplate
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

/**
 * Where a call goes (an expression for its location, or a template), its HTTP method and the
 * headers it sends, each value an expression.
 */
case class ModelHttpConfiguration(id: UUID,
                                  @ModelProperty(name = "CustomLocation") customLocation: String,
                                  @ModelProperty(name = "CustomLocationTemplate") customLocationTemplate: Option[ModelStringTemplate],
                                  @ModelProperty(name = "HttpMethod") newHttpMethod: ModelHttpMethod,
                                  @ModelProperty(name = "HeaderEntries", elementType = classOf[ModelHttpHeaderEntry]) headerEntries: Seq[ModelHttpHeaderEntry],
                                  container: LazyContainer) extends ModelElement {
  /**
   * Only the location expression has a Java-style getter; the template, method and headers are
   * read through the case-class fields.
   */
  def getCustomLocation: String = customLocation
}

object ModelHttpConfiguration {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelHttpConfiguration =
    // Each argument is looked up by its annotated property name and passed in constructor order,
    // so adding a field means adding it in both places.
    new ModelHttpConfiguration(id, data("CustomLocation"), data("CustomLocationTemplate"), data("HttpMethod"), data("HeaderEntries"), container)
}

/**
 * One header line: Key is the header name as written, Value the expression for its content.
 */
case class ModelHttpHeaderEntry(id: UUID,
                                @ModelProperty(name = "Key") key: String,
                                @ModelProperty(name = "Value") value: String,
                                container: LazyContainer) extends ModelElement

object ModelHttpHeaderEntry {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelHttpHeaderEntry =
    new ModelHttpHeaderEntry(id, data("Key"), data("Value"), container)
}

/*
 * Common abstract base with no members of its own; string and file document exports extend it.
 */
package com.dravivo.integration.model.exportxmlaction

import java.util.UUID

import com.dravivo.modelstorage.{ModelElement, ModelElementImpl}

abstract class ModelOutputMethod(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) {
}

package com.dravivo.integration.model.exportxmlaction

import com.dravivo.modelstorage.ModelElement

/**
 * A base with no members that only string and file document exports extend.
 */
abstract class ModelOutputMethod(container: ModelElement) extends ModelElement(container) {
}

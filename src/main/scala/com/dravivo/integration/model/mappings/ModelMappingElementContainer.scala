/*
 * Marker trait with no members of its own, extending ModelElement.
 */
package com.dravivo.integration.model.mappings

import com.dravivo.modelstorage._

trait ModelMappingElementContainer extends ModelElement

/*
 * Common supertype for parameterized values such as an operation path; it adds nothing beyond
 * ModelElement.
 */
package com.dravivo.integration.model.rest

import com.dravivo.modelstorage._

trait ModelParameterizedValue extends ModelElement

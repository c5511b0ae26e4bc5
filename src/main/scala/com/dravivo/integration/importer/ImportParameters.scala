/*
 * Bundles an import mapping, its parameter object, a validation flag and a limit.
 */
package com.dravivo.integration.importer

import com.dravivo.integration.model.importmappings.ModelImportMapping
import com.dravivo.systemwideinterfaces.core.IDravivoObject

case class ImportParameters(mapping: ModelImportMapping, parameter: IDravivoObject, useValidation: Boolean, limit: Int)

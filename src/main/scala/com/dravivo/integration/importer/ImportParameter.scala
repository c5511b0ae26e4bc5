/*
 * Immutable settings for one import run: the mapping with an optional parameter value, an optional
 * object-handling backup, validation and commit choices, and a limit.
 */
package com.dravivo.integration.importer

import com.dravivo.basis.value.DravivoValue
import com.dravivo.integration.model.importmappings.ModelImportMapping
import com.dravivo.integration.model.mappings.ModelObjectHandlingBackupEnum
import com.dravivo.model.microflows.ModelCommitEnum

/**
 * forceSingleOccurrence defaults to false, so callers may leave it out.
 */
case class ImportParameter(mapping: ModelImportMapping, mappingParameter: Option[DravivoValue], objectHandlingBackup: Option[ModelObjectHandlingBackupEnum], useValidation: Boolean, limit: Int, commitType: ModelCommitEnum, forceSingleOccurrence: Boolean = false)

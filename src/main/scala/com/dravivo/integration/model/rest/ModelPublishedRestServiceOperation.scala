/*
 * Holds one operation of a published REST resource, each annotated field named after the stored
 * property it comes from. The companion's apply reads those properties from a ModelData by name
 * and fills in defaults only for the last four. A null import or export mapping becomes "", a null
 * object handling becomes CREATE and a null commit becomes YES, so an operation built by apply
 * never holds null in those fields.
 */
package com.dravivo.integration.model.rest

import java.util.UUID

import com.dravivo.integration.model.mappings.ModelObjectHandlingBackupEnum
import com.dravivo.integration.model.services.ModelHttpMethod
import com.dravivo.model.microflows.ModelCommitEnum
import com.dravivo.modelstorage._

import scala.collection.immutable

/**
 * An operation of a published REST service resource. Its path is based at the application root
 * and holds a {name} placeholder for each path parameter; the mapping names are "" for none.
 */
case class ModelPublishedRestServiceOperation(id: UUID,
                                              @ModelProperty(name = "Path") path: String,
                                              @ModelProperty(name = "HttpMethod") httpMethod: ModelHttpMethod,
                                              @ModelProperty(name = "Microflow") microflow: String,
                                              @ModelProperty(name = "Summary") summary: String,
                                              @ModelProperty(name = "Parameters", elementType = classOf[ModelRestOperationParameter]) parameters: immutable.IndexedSeq[ModelRestOperationParameter],
                                              @ModelProperty(name = "ImportMapping") importMapping: String,
                                              @ModelProperty(name = "ExportMapping") exportMapping: String,
                                              @ModelProperty(name = "ObjectHandlingBackup") objectHandlingBackup: ModelObjectHandlingBackupEnum,
                                              @ModelProperty(name = "Commit") commit: ModelCommitEnum,
                                              container: LazyContainer)
  extends ModelElement {
  def getPath: String = path
}

object ModelPublishedRestServiceOperation {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelPublishedRestServiceOperation =
    // Path, HttpMethod, Microflow, Summary and Parameters are passed on as stored, so a null among
    // them stays null; data[String] fixes the type read before Option tests the value for null.
    new ModelPublishedRestServiceOperation(id, data("Path"), data("HttpMethod"), data("Microflow"), data("Summary"),
      data("Parameters"), Option(data[String]("ImportMapping")).getOrElse(""), Option(data[String]("ExportMapping")).getOrElse(""),
      Option(data[ModelObjectHandlingBackupEnum]("ObjectHandlingBackup")).getOrElse(ModelObjectHandlingBackupEnum.CREATE),
      Option(data[ModelCommitEnum]("Commit")).getOrElse(ModelCommitEnum.YES), container)
}

/*
 * Runs an XML export mapping on one object taken from the microflow's scope variables, and either
 * returns the XML as a UTF-8 string or stores it in a file document. execute reads the input
 * object and dispatches on the model's output method. Both paths go through writeToOutputStream,
 * which builds an XmlExporter and copies its stream into the given output stream. The file path
 * first writes to a temporary file under the configured temp path, reopens it for reading and
 * hands that stream to core storage. The file is then deleted with privileged access.
 */
package com.dravivo.integration.actions.microflow

import scala.jdk.CollectionConverters._
import scala.collection.mutable

import java.io._
import java.{util => ju}

import com.dravivo.basis.value.{DravivoValue, ObjectValue}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core._
import com.dravivo.integration.model.microflows._
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.exporter.xml.XmlExporter

import org.apache.axiom.om.OMAbstractFactory

class ExportXMLAction(integration: InternalIntegration, exportXmlAction: ModelExportXmlAction) extends MicroflowAction {

  /**
   * These settings are read once, when the action is built from the model, and reused by every
   * execute call.
   */
  private val mappingId: String = exportXmlAction.getMapping
  private val inputObjectParameterName: String = exportXmlAction.getMappingArgumentVariableName
  private val outputMethod: ModelOutputMethod = exportXmlAction.getOutputMethod
  private val shouldValidate:Boolean = exportXmlAction.getIsValidationRequired

  override def getName: String = "Export with mapping"
  /**
   * Only a variable export names an output variable; every other output method reports an empty
   * name.
   */
  override def getOutputVariableName = outputMethod match {
    case stringExport: ModelVariableExport => stringExport.getOutputVariableName
    case _ => ""
  }

  override def getInputConstants: ju.Map[String, Object] = {
    Map[String, Object](
      "mappingIdentifier" -> mappingId
    ).asJava
  }

  override def getInputVariableNames: ju.Set[String] = {
    Set[String](
      inputObjectParameterName
    ).asJava
  }

  /**
   * Returns the XML text for a variable export and null for a file export; any other output method
   * type throws DravivoRuntimeException.
   */
  override def execute(microflow: Microflow): String = {
    val context: IContext = microflow.getContext
    val microflowVariables: ju.Map[String, DravivoValue] = microflow.getScopeVariables
    // An absent variable gives null, which is passed on to the exporter.
    val parameterObject: IDravivoObject = Option(microflowVariables.get(inputObjectParameterName)).flatMap(DravivoValue.toObject).orNull

    outputMethod match {
      case stringExport: ModelVariableExport =>
        writeToString(context, mappingId, parameterObject, stringExport)
      case fileExport: ModelFileDocumentExport =>
        exportToFile(context, microflowVariables, mappingId, parameterObject, fileExport)
        null // do not return anything in the microflow variable, no matter whether one is set.
      case _ =>
        throw new DravivoRuntimeException(s"Unknown OutputMethod: $outputMethod")

    }
  }

  private def writeToString(
      context: IContext,
      mappingId: String,
      parameterObject: IDravivoObject,
      stringExport: ModelVariableExport): String = {
    val baos = new ByteArrayOutputStream()
    writeToOutputStream(context, mappingId, parameterObject, baos)
    baos.toString("UTF-8")

  }

  private def writeToOutputStream(context: IContext, mappingId: String, parameterObject: IDravivoObject, outputStream: OutputStream): Unit = {
    val factory = OMAbstractFactory.getOMFactory

    // A new exporter is made for each call and closed in the finally, even when the export or the
    // copy throws.
    val xmlExporter = new XmlExporter(integration, context, mappingId, factory, mutable.Map.empty, None)
    // A null parameter object reaches the exporter as None; the model's validation flag is passed
    // through unchanged.
    try org.apache.commons.io.IOUtils.copy(xmlExporter.exportToStream(Option(parameterObject).map(ObjectValue(_)), shouldValidate), outputStream)
    finally xmlExporter.close()
  }

  private def exportToFile(
      context: IContext,
      microflowVariables: ju.Map[String, DravivoValue],
      mappingId: String,
      parameterObject: IDravivoObject,
      fileExport: ModelFileDocumentExport) {
    // A missing target variable, or one that holds no object, gives null as the document to store
    // into.
    val xmlDocObj = Option(microflowVariables.get(fileExport.getTargetDocumentVariableName)).flatMap(DravivoValue.toObject).orNull
    // The outer finally deletes this file whether storing succeeds or throws.
    val file = File.createTempFile("xmlexport", ".xml", integration.configuration.getTempPath)
    try {
      val fileInputStream = serializeToTempFile(context, file, mappingId, parameterObject)

      // The read stream is closed quietly after storing, and this happens before the outer finally
      // deletes the file.
      try integration.core.storeFileDocumentContent(context, xmlDocObj, fileInputStream)

      finally org.apache.commons.io.IOUtils.closeQuietly(fileInputStream)

    } finally {
      java.security.AccessController.doPrivileged(deleteFile(file))
    }
  }

  private def serializeToTempFile(
      context: IContext,
      file: File,
      mappingId: String,
      parameterObject: IDravivoObject): FileInputStream = {
    // The write stream is closed before the file is reopened, so the returned reader sees the
    // complete XML; the caller must close that reader.
    val fileOutputStream = new FileOutputStream(file)
    try writeToOutputStream(context, mappingId, parameterObject, fileOutputStream)
    finally org.apache.commons.io.IOUtils.closeQuietly(fileOutputStream)
    new FileInputStream(file)
  }

  // Deletes the temporary file with the caller's privileges
  private def deleteFile(file: File) =
    new java.security.PrivilegedAction[Object] {
      override def run() = {
        file.delete()
        null // PrivilegedAction requires a return value
      }
    }

}

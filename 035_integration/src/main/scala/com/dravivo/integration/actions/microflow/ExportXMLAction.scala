package com.dravivo.integration.actions.microflow

import scala.collection.JavaConverters._

import java.io._
import java.{util => ju}

import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core._
import com.dravivo.integration.model.microflows._
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.xmlexporter.XMLExporter

import org.apache.axiom.om.OMAbstractFactory

/**
 * Exports one object through a mapping, either into a string variable or into a file document.
 */
class ExportXMLAction(integration: InternalIntegration, exportXmlAction: ModelExportXmlAction) extends MicroflowAction {

  private val mappingId: String = exportXmlAction.getMapping()
  private val inputObjectParameterName: String = exportXmlAction.getMappingArgumentVariableName()
  private val outputMethod: ModelOutputMethod = exportXmlAction.getOutputMethod()
  private val shouldValidate:Boolean = exportXmlAction.getIsValidationRequired

  override def getName: String = "Export with mapping"
  /**
   * File exports return null from execute, so they name no output variable.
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

  override def execute(microflow: Microflow): String = {
    val context: IContext = microflow.getContext
    val microflowVariables: ju.Map[String, Object] = microflow.getScopeVariables
    // An absent variable casts to null, which is passed on to the exporter.
    val parameterObject: IDravivoObject = microflowVariables.get(inputObjectParameterName).asInstanceOf[IDravivoObject]

    outputMethod match {
      case stringExport: ModelVariableExport =>
        writeToString(context, mappingId, parameterObject, stringExport)
      case fileExport: ModelFileDocumentExport =>
        exportToFile(context, microflowVariables, mappingId, parameterObject, fileExport)
        null // do not return anything in the microflow variable, no matter whether one is set.
      case _ =>
        // Any output method other than string or file fails the action.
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
    // The buffered bytes are decoded as UTF-8, so the serialized output must use that encoding.
    baos.toString("UTF-8")

  }

  private def writeToOutputStream(context: IContext, mappingId: String, parameterObject: IDravivoObject, outputStream: OutputStream): Unit = {
    val factory = OMAbstractFactory.getOMFactory

    val xmlExporter = new XMLExporter(integration, context, factory)
    val document = xmlExporter.`export`(mappingId, parameterObject, shouldValidate)
    // serialize and consume removes the tree from memory as it works
    document.serializeAndConsume(outputStream)
  }

  private def exportToFile(
      context: IContext,
      microflowVariables: ju.Map[String, Object],
      mappingId: String,
      parameterObject: IDravivoObject,
      fileExport: ModelFileDocumentExport) {
    val xmlDocObj = microflowVariables.get(fileExport.getTargetDocumentVariableName).asInstanceOf[IDravivoObject]
    // The temp file goes in the configured temp path rather than the system default.
    val file = File.createTempFile("xmlexport", ".xml", integration.configuration.getTempPath)
    try {
      val fileInputStream = serializeToTempFile(context, file, mappingId, parameterObject)

      integration.core.storeFileDocumentContent(context, xmlDocObj, fileInputStream)

      org.apache.commons.io.IOUtils.closeQuietly(fileInputStream)

    } finally {
      // Runs even when serializing or storing fails, so the temp file does not outlive the call; a
      // failed delete is ignored.
      java.security.AccessController.doPrivileged(deleteFile(file))
    }
  }

  private def serializeToTempFile(
      context: IContext,
      file: File,
      mappingId: String,
      parameterObject: IDravivoObject): FileInputStream = {
    val fileOutputStream = new FileOutputStream(file)
    val factory = OMAbstractFactory.getOMFactory

    val xmlExporter = new XMLExporter(integration, context, factory)
    val document = xmlExporter.`export`(mappingId, parameterObject, shouldValidate)
    // serialize and consume removes the tree from memory as it works
    document.serializeAndConsume(fileOutputStream)
    // Closed before reopening so every written byte is on disk when it is read back.
    org.apache.commons.io.IOUtils.closeQuietly(fileOutputStream)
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

/*
 * Serializes an object from the microflow scope to XML through an export mapping. The XML is
 * returned either as a string result or as the content of a file document variable. runExport
 * picks the route from the output method: the string route buffers in memory and decodes as UTF-8,
 * while the file route writes a temp file, streams it into the document and then deletes it.
 */
package com.dravivo

import java.io._
import java.security.{AccessController, PrivilegedAction}
import java.util

import com.dravivo.core.component.LocalComponent
import com.dravivo.integration.Integration
import com.dravivo.integration.model.exportxmlaction._
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import org.apache.axiom.om.OMAbstractFactory
import org.apache.commons.io.IOUtils

import scala.collection.JavaConversions._

class XmlExportAction(integration: Integration, component: LocalComponent, outputMethod: ModelOutputMethod, exportMapping: String, parameterVariableName: String) extends MicroflowAction {

  override def getName: String = "ImportXML"

  override def getInputConstants: util.Map[String, AnyRef] = {
    Map(
      "mappingIdentifier" -> exportMapping
    )
  }

  override def getInputVariableNames: util.Set[String] = Set(parameterVariableName)

  /**
   * Only string exports produce an output variable. File exports write into an existing document
   * variable, so they report an empty name.
   */
  def getOutputVariableName: String = outputMethod match {
    case stringExport: ModelStringExport => stringExport.getOutputVariableName
    case _ => ""
  }

  def runExport(microflow: Microflow): String = {
    val context: IContext = microflow.getContext
    val map: util.Map[String, AnyRef] = microflow.getScopeVariables

    // The export source is read from scope under parameterVariableName, which
    // getInputVariableNames declares as this action's only input.
    val obj = map.get(parameterVariableName).asInstanceOf[IDravivoObject]
    outputMethod match {
      case method: ModelStringExport =>
        exportToString(context, exportMapping, obj, method)
      case method: ModelFileDocumentExport =>
        exportToFileDocument(context, map, exportMapping, obj, method)
        // File exports return null because their result lives in the document variable.
        null
      case _ =>
        throw new DravivoRuntimeException("Unknown OutputMethod: " + outputMethod)
    }
  }

  private def exportToString(context: IContext, mapping: String, obj: IDravivoObject, method: ModelStringExport) = {
    val stream = new ByteArrayOutputStream()
    serializeTo(context, mapping, obj, stream)
    stream.toString("UTF-8")
  }

  private def serializeTo(context: IContext, mapping: String, obj: IDravivoObject, stream: OutputStream): Unit =  {
    val omFactory = OMAbstractFactory.getOMFactory
    new XmlExportSerializer(integration, component, context, omFactory).buildElement(mapping, obj).serializeAndConsume(stream)
  }

  private def exportToFileDocument(context: IContext, map: util.Map[String, AnyRef], mapping: String, obj: IDravivoObject, method: ModelFileDocumentExport) = {
    val targetVariableName = method.getTargetDocumentVariableName
    val docObj = map.get(targetVariableName).asInstanceOf[IDravivoObject]
    // The nesting order matters. The read stream is closed after the content is stored, and the
    // outer finally deletes the temp file even when serialization or storing fails.
    val file = File.createTempFile("xmlexport", ".xml", component.runtime().getConfiguration.getTempPath)
    try {
      val returnStream = writeToTempFile(context, file, mapping, obj)
      try component.core().storeFileDocumentContent(context, docObj, returnStream)
      finally IOUtils.closeQuietly(returnStream)
    } finally AccessController.doPrivileged(deleteTempFileAction(file))
  }

  /**
   * Closes the writer before reopening the file so that all bytes are on disk, then returns a
   * fresh input stream that the caller has to close.
   */
  private def writeToTempFile(context: IContext, file: File, mapping: String, obj: IDravivoObject)= {
    val stream = new FileOutputStream(file)
    val omFactory = OMAbstractFactory.getOMFactory
    try new XmlExportSerializer(integration, component, context, omFactory).buildElement(mapping, obj).serializeAndConsume(stream)
    finally IOUtils.closeQuietly(stream)
    new FileInputStream(file)
  }

  private def deleteTempFileAction(file: File) = {
    new PrivilegedAction[AnyRef]() {
      def run: AnyRef = {
        file.delete
        null
      }
    }
  }

  def execute(microflow: Microflow): AnyRef = runExport(microflow)
}

/*
 * Tracks one object being imported and the values gathered for its XML paths.
 * parseAndAddElementValue looks up the path's value element and stores either the raw text or,
 * when a microflow is named, the result of running it on the text parsed for each input parameter.
 * containsElementValue and getElementValue then read that shared map by path.
 */
package com.dravivo.integration.xmlimporter.handlers

import com.dravivo.integration.xmlimporter.mapping.ObjectElement
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

import scala.jdk.CollectionConverters._
import scala.collection.mutable

class ObjectImportInfo(integration: InternalIntegration, 
                       val dravivoObject: IDravivoObject,
                       val isTemporary: Boolean,
                       val element: ObjectElement) {
  val elementValuesByPath: mutable.Map[String, Object] = mutable.Map.empty[String, Object]
  
  def parseAndAddElementValue(context: IContext, xmlPath: String, content: String,
                              useValidation: Boolean,
                              useSubtransaction: Boolean): Unit = {
    val valueElement = element.valueElementsByXmlPath.get(xmlPath)
  
    // Paths with no mapped value element are ignored, leaving the map unchanged.
    if (valueElement != null) {
      val value: Object =
        if (valueElement.microflowName.isEmpty) {
          content
        } else {
          val microflowInputParameterTypes = integration.microflowEngine.getMicroflowInputParameterTypes(valueElement.microflowName)
          
          // Every microflow input parameter receives the content, parsed to that parameter's type
          val params = microflowInputParameterTypes map {
            case (name, dataType) =>
              name -> RawDataHandler.parseValueFromString(dataType, content, useValidation)
          }
  
          integration.core.execute(context, valueElement.microflowName, useSubtransaction, params.asJava)
        }
      
      // A repeated path overwrites the earlier value.
      elementValuesByPath += (xmlPath -> value)
    }
  }
  
  def containsElementValue(xmlPath: String): Boolean = {
    return elementValuesByPath.contains(xmlPath)
  }
  
  def getElementValue(xmlPath: String): Object = {
    // Gives null both for an absent path and for a stored null; containsElementValue tells these
    // apart.
    return elementValuesByPath.get(xmlPath).orNull
  }
}

/*
 * Looks for an existing object that matches an imported XML element by the element's key members.
 * It first searches the objects the object storer has created and then changed for that XML path,
 * and then searches the database. Key values arrive from the XML: the in-memory search parses them
 * into each member's type before comparing, while the database search writes them into an escaped
 * XPath query that may match at most one object.
 */
package com.dravivo.integration.xmlimporter.handlers

import com.dravivo.core.CoreException
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import org.apache.commons.lang3.StringEscapeUtils

import scala.jdk.CollectionConverters._
import scala.collection.mutable.ListBuffer

class ObjectFinder(integration: InternalIntegration, context: IContext, objectStorer: ObjectStorer, logger: ILogNode) {

  @throws[CoreException]
  @throws[com.dravivo.systemwideinterfaces.DravivoException]
  def find(currentObjectImportInfo: ObjectImportInfo): IDravivoObject = {

    val found = findInMemory(currentObjectImportInfo)
    if (found != null) {
      return found
    }

    val entity = integration.core.getMetaObject(currentObjectImportInfo.element.entityName)
    if (entity.isPersistable)
      findInDatabase(currentObjectImportInfo)
    else
      null
  }

  private def findInMemory(currentObjectImportInfo: ObjectImportInfo): IDravivoObject = {

    val objectElement = currentObjectImportInfo.element
    val valuesByKeyMemberName = objectElement.keysByXmlPath.entrySet.asScala.map { entry =>
      entry.getValue -> currentObjectImportInfo.getElementValue(entry.getKey) }.toMap

    findInMemory(objectStorer.getCreatedObjects(objectElement.xmlPath).asScala.toList, valuesByKeyMemberName) match {
      case Some(foundObject) => foundObject
      case None =>
        findInMemory(objectStorer.getChangedObjects(objectElement.xmlPath).asScala.toList, valuesByKeyMemberName) match {
          case Some(foundObject) => foundObject
          case None => null
        }
    }
  }

  private def findInMemory(objects: List[IDravivoObject], xmlValuesByKeyMemberName: Map[String, Object]): Option[IDravivoObject] = {
    objects.find { mxObj =>
      // Every key member must match. A member whose stored value is null never matches, so such an
      // object is skipped.
      xmlValuesByKeyMemberName.forall { case (memberName, xmlValue) =>
        val mxObjectValue = mxObj.getValue(context, memberName)
        if (mxObjectValue == null) {
          false
        } else {
          val dataType = integration.core.createDataType(mxObj.getType, memberName)
          // The XML value is parsed into the member's data type, so an XML value "5" can equal an
          // integer member value 5.
          val xmlValueAsObject = RawDataHandler.parseValueFromString(dataType, xmlValue, false)
          mxObjectValue.equals(xmlValueAsObject)
        }
      }
    }
  }

  private def findInDatabase(currentObjectImportInfo: ObjectImportInfo): IDravivoObject = {

    // XPATH does NOT support parameters => we have to escape it manually

    // create the XPATH query and keep the values in an array
    val objectElement = currentObjectImportInfo.element
    val keysByXmlPath = objectElement.keysByXmlPath
    // With two keys the template becomes "//%s[%s='%s' and %s='%s']". It is filled in order by the
    // entity name, then by a member name and a value for each key, which makes five arguments in
    // all.
    val XPATHQuery = new StringBuilder("//%s[%s='%s'")
    var i = 1
    while (i < keysByXmlPath.size()) {
      XPATHQuery.append(" and %s='%s'")
      i += 1
    }
    XPATHQuery.append("]")

    val args = ListBuffer[String](objectElement.entityName)

    for (entry <- keysByXmlPath.entrySet.asScala) {
      val xmlPath = entry.getKey
      val findKey = entry.getValue;
      val findValue = currentObjectImportInfo.getElementValue(xmlPath)

      if (findValue == null) {
        throw new DravivoRuntimeException(s"Error while importing XML, key value for '$findKey' should not be null.");
      }

      args += findKey;

      RawDataHandler.getXPathValue(integration.component, objectElement.entityName, findKey, findValue) match {
        case number: Number =>
          args += String.valueOf(number)

        // Numbers are added as plain text, while every other value is XML-escaped because it sits
        // inside single quotes in the query text.
        case xpathValue: Any =>
          args += StringEscapeUtils.escapeXml(String.valueOf(xpathValue))

      }
    }

    val result = integration.core.retrieveXPathQueryEscaped(context, XPATHQuery.toString(), args.toSeq:_*)
    if (result.size == 0)
      null
    else if (result.size == 1)
      result.get(0)
    else {
      val argsText = args.mkString(", ")
      throw new DravivoRuntimeException(s"Found more than one DravivoObject for xpathquery: ${XPATHQuery.toString()} and arguments: $argsText")
    }
  }
}

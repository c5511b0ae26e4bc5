/*
 * Serializes the objects of a published REST resource as an OData Atom XML feed, and REST errors
 * as an OData metadata error document, through a wrapper around an XML stream writer.
 * generateRepresentation opens the document and declares the d and m prefixes, then createFeed
 * writes the feed header and one entry per object. createEntry gets (name, Edm type, text) triples
 * from getMembersTuples, which formats primitive members via getEdmTypeAndFormattedContent and
 * adds reference associations as numeric ids. A null value is written as an m:null element only
 * when the resource marks that member nillable; otherwise the whole write fails. Dates are
 * rendered in UTC with milliseconds.
 */
package com.dravivo.integration.rest.odata

import java.io._
import java.nio.charset.StandardCharsets._
import java.text.SimpleDateFormat
import java.util.Date

import com.dravivo.core.objectmanagement.member._
import com.dravivo.integration.IntegrationConstants._
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.integration.ModelPublishedRestResource
import com.dravivo.integration.rest.{RestException, RestRepresentation}
import com.dravivo.integration.util.InputStreamUtil._
import com.dravivo.integration.util.DravivoObjectUtil._
import com.dravivo.integration.xml.{XMLStreamWriterWrapper, XmlNamespaces}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.AssociationType
import com.dravivo.systemwideinterfaces.core.meta.{IMetaObject, IMetaPrimitive}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}
import com.dravivo.util.timezone.TimeZoneUtil
import org.apache.commons.lang3.StringEscapeUtils._
import org.apache.commons.lang3.StringUtils._

import scala.collection.JavaConverters._
import scala.collection.mutable.ListBuffer

class ODataAtomXmlRepresentation(integration: InternalIntegration) extends RestRepresentation {
  val logger = integration.core.getLogger(RestLogNodeName)

  /**
   * Writes an error element in the metadata namespace holding the HTTP status code and the English
   * error message; the generator is closed in the finally block even when writing throws.
   */
  override def generateErrorRepresentation(restException: RestException, writer: Writer): Unit = {
    val xmlGenerator = new XMLStreamWriterWrapper(logger.isTraceEnabled, logger, "", writer)
    try {
      xmlGenerator.
        writeStartDocument(UTF_8.toString, "1.0").
        setDefaultNamespace(XmlNamespaces.DATASERVICES_METADATA_NAMESPACE).
        writeStartElement("error").
        writeNamespace(null, XmlNamespaces.DATASERVICES_METADATA_NAMESPACE).
        writeStartElement("code").writeCharacters(restException.httpStatusCode.toString).writeEndElement().
        writeStartElement("message").writeAttribute("xml:lang", "en-US").writeCharacters(restException.errorMessage).writeEndElement().
        writeEndDocument()
      // Flushes only after the document is complete, so a failure part-way never pushes output out
      // from here.
      writer.flush()
    } finally {
      xmlGenerator.close()
    }
  }

  override def generateRepresentation(context: IContext, baseServiceUri: String, resource: ModelPublishedRestResource, dravivoObjects: List[IDravivoObject], writer: Writer): Unit = {
    val xmlGenerator = new XMLStreamWriterWrapper(logger.isTraceEnabled, logger, "", writer)
    try {
      // The prefixes are bound before createFeed runs, so the d: and m: elements written later
      // resolve to them; the feed element declares both namespaces itself.
      xmlGenerator.
        writeStartDocument(UTF_8.toString, "1.0").
        setDefaultNamespace(XmlNamespaces.ATOM_NAMESPACE).
        setPrefix("d", XmlNamespaces.DATASERVICES_NAMESPACE).
        setPrefix("m", XmlNamespaces.DATASERVICES_METADATA_NAMESPACE)

      createFeed(context, baseServiceUri, resource, dravivoObjects, xmlGenerator)

      xmlGenerator.
        writeEndDocument()

      writer.flush()
    } finally {
      xmlGenerator.close()
    }
  }

  private def createFeed(context: IContext, baseServiceUri: String, resource: ModelPublishedRestResource, dravivoObjects: List[IDravivoObject], xmlGenerator: XMLStreamWriterWrapper): Unit = {
    // The current time from the integration stamps the feed and is passed on as the fallback
    // updated value for entries whose entity has no changed-date attribute.
    val updatedDateString = handleDravivoDateTimeContent(integration.getNewDate)
    val resourcePath = resource.getPath
    xmlGenerator.
      writeStartElement("feed").
      writeAttribute("xml:base", baseServiceUri).
      writeNamespace("m", XmlNamespaces.DATASERVICES_METADATA_NAMESPACE).
      writeNamespace("d", XmlNamespaces.DATASERVICES_NAMESPACE).
      writeNamespace(null, XmlNamespaces.ATOM_NAMESPACE).
      writeStartElement("id").writeCharacters(s"$baseServiceUri$resourcePath").writeEndElement().
      writeStartElement("title").writeCharacters(resourcePath).writeEndElement().
      writeStartElement("updated").writeCharacters(updatedDateString).writeEndElement().
      writeStartElement("link").writeAttribute("href", resourcePath).writeAttribute("rel", "self").writeAttribute("title", resourcePath).writeEndElement()
    val entity = integration.core.getMetaObject(resource.getEntity)

    // Entries follow the list order; an empty list yields a feed with only its header elements.
    dravivoObjects.foreach(createEntry(context, baseServiceUri, resource, entity, _, updatedDateString, xmlGenerator))
  }

  private def createEntry(context: IContext, baseServiceUri: String, resource: ModelPublishedRestResource, entity: IMetaObject, dravivoObject: IDravivoObject, defaultUpdatedDateString: String, xmlGenerator: XMLStreamWriterWrapper): Unit = {
    val membersTuples = getMembersTuples(entity, dravivoObject, context)
    val updatedDateString = if (entity.hasChangedDateAttr) handleDravivoDateTimeContent(dravivoObject.getChangedDate(context)) else defaultUpdatedDateString

    xmlGenerator.
      writeStartElement("entry").
      writeStartElement("id").writeCharacters(s"$baseServiceUri${resource.getPath}(${dravivoObject.getId.toLong})").writeEndElement().
      writeStartElement("title").writeCharacters("").writeEndElement().
      writeStartElement("updated").writeCharacters(updatedDateString).writeEndElement().
      writeStartElement("content").writeAttribute("type", "application/xml").
      writeStartElement(XmlNamespaces.DATASERVICES_METADATA_NAMESPACE, "properties")

    // Members are written in the order getMembersTuples built them, with ID first.
    for ((name, edmType, content) <- membersTuples) {
      if (content == null) {
        // A null value is allowed only if a return member with the same element name is flagged
        // nillable; otherwise a DravivoRuntimeException aborts the entry after its opening
        // elements are already written.
        if (!elementIsNillable(resource, name)) {
          throw new DravivoRuntimeException(s"Value for attribute '$name' is null but this is not allowed.")
        }
        xmlGenerator.
          writeStartElement(XmlNamespaces.DATASERVICES_NAMESPACE, name).
          writeAttribute(XmlNamespaces.DATASERVICES_METADATA_NAMESPACE, "type", edmType).
          writeAttribute(XmlNamespaces.DATASERVICES_METADATA_NAMESPACE, "null", "true").
          writeEndElement()
      } else {
        xmlGenerator.
          writeStartElement(XmlNamespaces.DATASERVICES_NAMESPACE, name).
          writeAttribute(XmlNamespaces.DATASERVICES_METADATA_NAMESPACE, "type", edmType).
          writeCharacters(content).writeEndElement()
      }
    }

    // Closes properties, then content, then entry, matching the three elements still open.
    xmlGenerator.
      writeEndElement().
      writeEndElement().
      writeEndElement()
  }

  private def getMembersTuples(entity: IMetaObject, dravivoObject: IDravivoObject, context: IContext): List[(String, String, String)] = {
    // ID always leads the list as Edm.Int64, taken from the object's identifier rather than from a
    // meta primitive.
    val result = ListBuffer[(String, String, String)](("ID", "Edm.Int64", dravivoObject.getId.toLong.toString))
    val metaPrimitives = retrieveAccessiblePrimitives(entity, context)

    metaPrimitives.foreach {
      metaPrimitive =>
        val (edmType, formattedContent) = getEdmTypeAndFormattedContent(metaPrimitive, dravivoObject, context)
        result += Tuple3(metaPrimitive.getName, edmType, formattedContent)
    }

    val metaAssociations = retrieveAccessibleAssociations(entity, context)

    metaAssociations.foreach {
      metaAssociation =>
        // Only REFERENCE associations become properties; other association types are skipped.
        if (metaAssociation.getType == AssociationType.REFERENCE) {
          val associationId = dravivoObject.getValue(context, metaAssociation.getName).asInstanceOf[IDravivoIdentifier]
          val value = if (associationId == null) null else String.valueOf(associationId.toLong)
          // The property name is the part after the last dot, so "Module.Order_Customer" gives
          // "Order_Customer"; a name with no dot yields an empty string under StringUtils. A
          // missing reference gives a null value.
          result += Tuple3(substringAfterLast(metaAssociation.getName, "."), "Edm.Int64", value)
        }
    }

    result.toList
  }

  private def elementIsNillable(resource: ModelPublishedRestResource, memberName: String): Boolean = {
    // Returns true only on a match whose element name equals the member name and is marked
    // nillable; no match means not nillable.
    val nillableMember = resource.getReturnMembers.asScala.find {
      dataMember =>
        val elementName = dataMember.getElementName
        elementName == memberName && dataMember.getIsNillable
    }
    nillableMember.isDefined
  }

  /**
   * Picks the Edm type from the member's runtime class and turns its content into text; null
   * content stays null so createEntry can apply the nillable rule, and an unmatched class raises a
   * RestException with status 500.
   */
  private def getEdmTypeAndFormattedContent(metaPrimitive: IMetaPrimitive, dravivoObject: IDravivoObject, context: IContext): (String, String) = {
    val dravivoObjectMember = dravivoObject.getMember(context, metaPrimitive.getName)
    val content = dravivoObject.getContent(dravivoObjectMember, integration.core, context)
    val decimalFormat = integration.decimalFormat
    val currencyFormat = integration.currencyFormat
    dravivoObjectMember match {
      case _: DravivoAutoNumber => ("Edm.Int64", safeToString(content))
      case _: DravivoBinary => ("Edm.Binary", handleDravivoBinaryContent(content))
      case _: DravivoBoolean => ("Edm.Boolean", safeToString(content))
      // Currency and float both map to Edm.Double but use the integration's currency and decimal
      // formats respectively.
      case _: DravivoCurrency => ("Edm.Double", if (content == null) null else currencyFormat.format(content))
      case _: DravivoDateTime => ("Edm.DateTimeOffset", handleDravivoDateTimeContent(content))
      case _: DravivoDecimal => ("Edm.Decimal", if (content == null) null else content.asInstanceOf[java.math.BigDecimal].toString)
      case _: DravivoEnum => ("Edm.String", safeToString(content))
      case _: DravivoFloat => ("Edm.Double", if (content == null) null else decimalFormat.format(content))
      case _: DravivoHashString => ("Edm.String", safeToString(content))
      case _: DravivoInteger => ("Edm.Int64", safeToString(content))
      case _: DravivoLong => ("Edm.Int64", safeToString(content))
      case _: DravivoString => ("Edm.String", safeToString(content))
      case _ => throw new RestException(500, s"Unsupported dravivo type for serialization: '${dravivoObjectMember.getClass.getName}'")
    }
  }

  private def safeToString(content: Any): String = if (content == null) null else content.toString

  /**
   * Reads the binary stream fully into a Base64 string and closes the stream; null content stays
   * null.
   */
  private def handleDravivoBinaryContent(content: Any): String = {
    if (content == null) null
    else {
      val inputStream = content.asInstanceOf[InputStream]
      val result = inputStream.getBase64String
      inputStream.close()
      result
    }
  }

  /**
   * Any non-Date content, including null, gives null; a Date at 12:00:00.5 UTC formats as
   * "...T12:00:00.500Z", the time zone being forced to UTC before formatting.
   */
  private def handleDravivoDateTimeContent(content: Any): String = {
    content match {
      case date: Date =>
        val format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        format.setTimeZone(TimeZoneUtil.getUTCTimeZone())
        format.format(date)
      case _ => null
    }
  }
}

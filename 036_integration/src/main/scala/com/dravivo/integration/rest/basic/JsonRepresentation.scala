/*
 * Serializes rows returned for a published REST resource as JSON, and writes JSON error bodies on
 * the same writer. generateRepresentation sends the rows through a JsonGeneratorWrapper, either as
 * one object or as an array. Each row becomes an object holding the id field, its readable
 * primitive attributes and its associations, with each associated object written as a nested
 * object holding only its id. Values come straight from the Row unless the entity is a
 * FileDocument or has a virtual attribute; then they come from an IDravivoObject converted from
 * that row. A failure while writing is logged and followed by a 500 error object.
 */
package com.dravivo.integration.rest.basic

import com.dravivo.core.objectmanagement.member.{DravivoObjectReference, DravivoObjectReferenceSet}
import com.dravivo.datastorage.Row
import com.dravivo.integration.contentgenerators.{JsonGeneratorWrapper, JsonGeneratorWrapperUtil}
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.rest.ModelPublishedRestResource
import com.dravivo.integration.rest.{RestUtil, RestRepresentation, U2028U2029CharacterEscapes}
import com.dravivo.integration.util.DravivoObjectUtil.DravivoObjectExtensions
import com.dravivo.integration.IntegrationConstants
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.meta.{IMetaAssociation, IMetaObject, IMetaPrimitive}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

import java.io.Writer
import scala.collection.JavaConverters._

class JsonRepresentation(
    integration: InternalIntegration,
    logger: ILogNode
  ) extends RestRepresentation {
  import JsonGeneratorWrapperUtil._
	
  /**
   * Produces {"error":{"code":...,"message":...}}, with the status written as a string, so 404
   * becomes "404". Exceptions are logged and not rethrown, and the generator is closed in every
   * case.
   */
  override def generateErrorRepresentation(httpStatusCode: Int, message: String, writer: Writer): Unit = {
    val jsonGeneratorWrapper = new JsonGeneratorWrapper(writer, logger)
    try {
      // Set before anything is written, so these escapes apply to every string that follows.
      jsonGeneratorWrapper.setCharacterEscapes(new U2028U2029CharacterEscapes)
      jsonGeneratorWrapper
        .writeStartObject
          .writeFieldName("error")
          .writeStartObject
            .writeFieldName("code")
            .writeString(httpStatusCode.toString)
            .writeFieldName("message")
            .writeString(message)
          .writeEndObject
        // Closes the outer object opened at the start of the chain above.
        jsonGeneratorWrapper.writeEndObject
        writer.flush
    } catch {
      case e: Exception =>
        logger.error("Exception occurred while serializing REST exception.", e)
    } finally {
      jsonGeneratorWrapper.close()
    }
	}

  /**
   * With isSingleResult, only the first row is written as a bare object, and any further rows are
   * never read; no rows gives {}. Otherwise every row goes into an array, and an empty iterator
   * gives [].
   */
  def generateRepresentation(entity: IMetaObject, resource: ModelPublishedRestResource, context: IContext, rowIterator: Iterator[Row], isSingleResult: Boolean, writer: Writer): Unit = {
    val jsonGeneratorWrapper: JsonGeneratorWrapper = new JsonGeneratorWrapper(writer, logger)
    try {
      jsonGeneratorWrapper.setCharacterEscapes(new U2028U2029CharacterEscapes)
      if (isSingleResult) {
        if (rowIterator.hasNext) {
          writeDravivoObject(entity, resource, context, rowIterator.next, jsonGeneratorWrapper);
        } else {
          jsonGeneratorWrapper.writeStartObject.writeEndObject
        }
      } else {
        jsonGeneratorWrapper.writeStartArray
        rowIterator foreach (row =>
          writeDravivoObject(entity, resource, context, row, jsonGeneratorWrapper)
        )
        jsonGeneratorWrapper.writeEndArray
      }
      writer.flush();
    } catch {
      case e: Exception => 
        logger.error("Exception occurred while serializing REST response.", e)
        // The error object is written through a separate generator on the same writer, after
        // whatever output was already produced.
        generateErrorRepresentation(500, "Exception occurred while processing REST request.", writer)
    } finally {
      // Runs on both the normal and the error path.
      jsonGeneratorWrapper.close()
    }
  }

  /**
   * RestUtil picks the attributes and associations for the resource again on every row. The id
   * field is always written first in each object.
   */
  private def writeDravivoObject(entity: IMetaObject, resource: ModelPublishedRestResource, context: IContext, row: Row, jsonGenerator: JsonGeneratorWrapper): Unit = {
    val metaPrimitives = RestUtil.getMetaPrimitives(entity, resource, context)
    val metaAssociations = RestUtil.getMetaAssociations(entity, resource, context)

    jsonGenerator.writeStartObject
    jsonGenerator.writeFieldName(IntegrationConstants.IdAttributeName)
    if (!entity.isFileDocument && !metaPrimitives.exists(_.isVirtual)) {
      // Use the row values directly if:
      // - entity is not FileDocument
      // - entity does not have virtual attributes
      jsonGenerator.writeItem(row.primaryKey, integration.decimalFormat)
      metaPrimitives foreach (m => writePrimitive(context, row, m, jsonGenerator))
      writeAssociations(context, row, metaAssociations, jsonGenerator)
    } else {
      // Otherwise, convert the row and use the IDravivoObject values
      val dravivoObject = integration.dataStorageConverters.asDravivoObject(context, row)
      // On this path the id comes from the converted object rather than from the row's primary
      // key.
      jsonGenerator.writeItem(dravivoObject.getId.toLong, integration.decimalFormat)
      metaPrimitives foreach (m => writePrimitive(context, dravivoObject, m, jsonGenerator))
      writeAssociations(context, dravivoObject, metaAssociations, jsonGenerator)
    }
    jsonGenerator.writeEndObject()
  }

  /**
   * If the member has no read access for the context, no field is written at all, not even null.
   */
  private def writePrimitive(context: IContext, dravivoObject: IDravivoObject, primitive: IMetaPrimitive, jsonGenerator: JsonGeneratorWrapper): Unit = {
    val member = dravivoObject.getMember(context, primitive.getName())
    if (member.hasReadAccess(context)) {
      val content = dravivoObject.getContent(member, integration.core, context)
      writePrimitiveContent(content, primitive, jsonGenerator)
    }
  }

  /**
   * Checks read rights on the row by attribute name; if the row has no rights for it, the field is
   * left out.
   */
  private def writePrimitive(context: IContext, row: Row, primitive: IMetaPrimitive, jsonGenerator: JsonGeneratorWrapper): Unit = {
    if (row.hasReadRights(primitive.getName())) {
      val content = row(primitive.getName())
      writePrimitiveContent(content, primitive, jsonGenerator)
    }
  }

  /**
   * Currency attributes use the integration's currency format, and every other type uses its
   * decimal format.
   */
  private def writePrimitiveContent(content: Any, primitive: IMetaPrimitive, jsonGenerator: JsonGeneratorWrapper): Unit = {
    def isHiddenSystemAttribute(primitiveName: String): Boolean = {
      return primitiveName == "__FileName__" || primitiveName == "__UUID__";
    }

    primitive.getType() match {
      case IMetaPrimitive.PrimitiveType.Currency => 
        jsonGenerator.writeFieldName(primitive.getName()).writeItem(content, integration.currencyFormat)
      case _ => 
        jsonGenerator.writeFieldName(primitive.getName()).writeItem(content, integration.decimalFormat)
    }
  }

  /**
   * A reference whose id is null is left out. A reference set is always written as an array, which
   * may be empty.
   */
  private def writeAssociations(context: IContext, dravivoObject: IDravivoObject, associations: List[IMetaAssociation], jsonGenerator: JsonGeneratorWrapper): Unit = {
    for (metaAssociation <- associations) {
      val name = metaAssociation.getName()
      val assocType = metaAssociation.getType()
      val member = dravivoObject.getMember(context, metaAssociation.getName())
      if (member.hasReadAccess(context)) {
        if (assocType == IMetaAssociation.AssociationType.REFERENCE) {
          // The cast relies on the association type: references are read as
          // DravivoObjectReference, and everything else as DravivoObjectReferenceSet.
          val id = member.asInstanceOf[DravivoObjectReference].getValue(context)
          if (id != null) {
            writeReference(name, id.toLong, jsonGenerator)
          }
        } else {
          val ids = member.asInstanceOf[DravivoObjectReferenceSet].getValue(context)
          writeReferenceSet(name, ids.asScala.toList map (_.toLong), jsonGenerator)
        }
      }
    }
  }

  /**
   * The row holds each association as a list of rows whose first column is the associated id. A
   * null list leaves the field out. For a set, rows [[7],[9]] give "name":[{id:7},{id:9}], where
   * id stands for the configured id field.
   */
  private def writeAssociations(context: IContext, row: Row, associations: List[IMetaAssociation], jsonGenerator: JsonGeneratorWrapper): Unit = {
    for (metaAssociation <- associations) {
      val name = metaAssociation.getName()
      val assocType = metaAssociation.getType()
      if (row.hasReadRights(metaAssociation.getName())) {
        val associationRows = row(name).asInstanceOf[List[Row]]
        if (associationRows != null) {
          val ids: List[Long] = associationRows map (r => r(0).asInstanceOf[Long])
          if (assocType == IMetaAssociation.AssociationType.REFERENCE) {
            if (ids.size > 1) {
              // Propagates up to generateRepresentation, where it is logged and the 500 error
              // object is written.
              throw new DravivoRuntimeException("Value for reference '" + metaAssociation.getName() + "' should not contain more than 1 row.")
            }
            writeReference(name, ids.head, jsonGenerator)
          } else {
            writeReferenceSet(name, ids, jsonGenerator)
          }
        }
      }
    }
  }

  /**
   * Writes "name":{id:<id>}, where id stands for the configured id field.
   */
  private def writeReference(name: String, id: Long, jsonGenerator: JsonGeneratorWrapper): Unit = {
    jsonGenerator
      .writeFieldName(name)
      .writeStartObject
        .writeFieldName(IntegrationConstants.IdAttributeName)
          .writeItem(id, integration.decimalFormat)
        .writeEndObject
  }

  /**
   * Each id becomes its own single-field object inside the array.
   */
  private def writeReferenceSet(name: String, ids: List[Long], jsonGenerator: JsonGeneratorWrapper): Unit = {
    jsonGenerator.writeFieldName(name).writeStartArray
    for (id <- ids) {
      jsonGenerator
        .writeStartObject
          .writeFieldName(IntegrationConstants.IdAttributeName)
          .writeItem(id, integration.decimalFormat)
        .writeEndObject
    }
    jsonGenerator.writeEndArray
  }
	
}

package com.dravivo.integration.rest

import java.io.Writer
import org.apache.axiom.util.base64.Base64Utils
import com.dravivo.core.component.LocalComponent
import com.dravivo.core.objectmanagement.member.DravivoCurrency
import com.dravivo.core.objectmanagement.member.DravivoObjectReference
import com.dravivo.core.objectmanagement.member.DravivoObjectReferenceSet
import com.dravivo.integration.IntegrationConstants
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember
import JsonGeneratorWrapperUtil._
import scala.collection.JavaConverters._

/**
 * Helper class for generating json-representations from Dravivo Objects
 */
class JsonRepresentation(component: LocalComponent) {
	val logger = component.core().getLogger(IntegrationConstants.RestLogNodeName);
	/**
	 * Generates a REST Error Representation
	 */
	def generateErrorRepresentation(restException: RestException, writer: Writer): Unit = {
		val jsonGeneratorWrapper = new JsonGeneratorWrapper(writer, logger);
		try {
			// Escape the unicode characters 2028 and 2029
			jsonGeneratorWrapper.setCharacterEscapes(new U2028U2029CharacterEscapes());

			jsonGeneratorWrapper
				.writeStartObject()
				.writeFieldName("error")
				.writeStartObject()
				.writeFieldName("code")
				.writeString(restException.getHttpStatusCode().toString())
				.writeFieldName("message")
				.writeString(restException.getMessage())
				.writeEndObject()

			// Write collection end-tag
			jsonGeneratorWrapper
				.writeEndObject()

			// Finish, write to request
			writer.flush();
		} finally {
			// Closed even when writing fails; the flush above runs only on success.
			jsonGeneratorWrapper.close();
		}
	}

	/**
	 * Generates a REST Representation
	 */
	def generateRepresentation(context: IContext, restQuery: RestQuery, writer: Writer): Unit = {
		// The query runs before the generator exists, so a failing query writes nothing to the
		// writer.
		val dravivoObjects = component.core().retrieveXPathQuery(context, restQuery.getXpathQuery()).asScala;

		val jsonGeneratorWrapper = new JsonGeneratorWrapper(writer, logger);
		try {
			// Escape the unicode characters 2028 and 2029
			jsonGeneratorWrapper.setCharacterEscapes(new U2028U2029CharacterEscapes());

			jsonGeneratorWrapper
				.writeStartObject()

			// "value" holds a single object for a unique query and an array of objects otherwise.
			if (restQuery.isUniqueResult() == true) {
				// Write member name (if unique)
				jsonGeneratorWrapper.writeFieldName("value")

				// A unique query with no result still yields a "value" member, holding an empty
				// object; if several objects match, only the first is written.
				if (dravivoObjects.size > 0) {
					writeDravivoObject(context, dravivoObjects(0), jsonGeneratorWrapper);
				} else {
					// Write empty object
					jsonGeneratorWrapper
						.writeStartObject()
						.writeEndObject()
				}

			} else {
				// Write array begin-tag
				jsonGeneratorWrapper
					.writeFieldName("value")
					.writeStartArray()

				// Write objects
				dravivoObjects.foreach { dravivoObject =>
					writeDravivoObject(context, dravivoObject, jsonGeneratorWrapper);
				}

				// Write array end-tag
				jsonGeneratorWrapper
					.writeEndArray()
			}

			// Write collection end-tag
			jsonGeneratorWrapper
				.writeEndObject()

			// Finish, write to request
			writer.flush();
		}
		finally {
			// The generator is closed even when writing fails; the writer is flushed only after a
			// complete document.
			jsonGeneratorWrapper.close();
		}
	}

	/**
	 * Writes a Dravivo Object to the jsonGenerator as an item/object.
	 */
	private def writeDravivoObject(context: IContext, dravivoObject: IDravivoObject, jsonGeneratorWrapper: JsonGeneratorWrapper) {
		// Every object starts with its id, written as a long, then primitives, references and
		// reference sets in that order.
		jsonGeneratorWrapper
			// Object starts always with a curly bracket open
			.writeStartObject()

			// Write ID
			.writeFieldName("id")
			.writeItem(dravivoObject.getId().toLong)

		// Write primitives
		val dravivoPrimitives = dravivoObject.getPrimitives(context).asScala.toList
		dravivoPrimitives.foreach { dravivoPrimitive =>
			writePrimitive(context, dravivoObject, dravivoPrimitive, jsonGeneratorWrapper)
		}

		// Write references
		val dravivoReferences = dravivoObject.getReferences(context).asScala.toList
		writeReferences(context, dravivoReferences, jsonGeneratorWrapper)

		// Write reference sets
		val dravivoReferenceSets = dravivoObject.getReferenceSets(context).asScala.toList
		writeReferenceSets(context, dravivoReferenceSets, jsonGeneratorWrapper)

		jsonGeneratorWrapper
			// Object ends always with a curly bracket close
			.writeEndObject()
	}

	/**
	 * Writes a single attribute to the jsonGenerator as an item/object.
	 */
	private def writePrimitive(context: IContext, dravivoObject: IDravivoObject, dravivoObjectMember: IDravivoObjectMember[_], jsonGeneratorWrapper: JsonGeneratorWrapper) {

		// The content is read before the field name is written, so a failing read leaves no
		// dangling field name.
		val content = getContent(context, dravivoObject, dravivoObjectMember)

		dravivoObjectMember match {
			// Currency members use currencyFormat from JsonGeneratorWrapperUtil; all other members
			// use the default item formatting.
			case c1: DravivoCurrency => {
				// A currency member is written with the currency format
				jsonGeneratorWrapper
					.writeFieldName(dravivoObjectMember.getName)
					.writeItem(content, currencyFormat)
			}
			case _ => {

				jsonGeneratorWrapper
					.writeFieldName(dravivoObjectMember.getName)
					.writeItem(content)
			}
		}
	}

	/**
	 * Writes references to the jsonGenerator as a collection of items/objects.
	 */
	private def writeReferences(context: IContext, dravivoReferences: List[DravivoObjectReference], jsonGeneratorWrapper: JsonGeneratorWrapper) {

		// Write objects
		dravivoReferences.foreach { dravivoReference =>

			val referenceValue = dravivoReference.getValue(context)
			// An unset reference is left out entirely rather than written as null.
			if (referenceValue != null) {
				// If there is a reference, include it in the JSON.
				jsonGeneratorWrapper
					// Write member name
					.writeFieldName(dravivoReference.getName())

					// Object starts always with a curly bracket open
					.writeStartObject()

					// Write ID
					.writeFieldName("id")
					.writeItem(referenceValue.toLong)

					// Object ends always with a curly bracket close
					.writeEndObject()
			}

		}
	}

	/**
	 * Writes reference sets to the jsonGenerator as a collection of items/objects.
	 */
	private def writeReferenceSets(context: IContext, dravivoReferenceSets: List[DravivoObjectReferenceSet], jsonGeneratorWrapper: JsonGeneratorWrapper) {

		// Write objects
		dravivoReferenceSets.foreach { dravivoReferenceSet =>

			val value = dravivoReferenceSet.getValue(context)
			// A null or empty reference set is left out entirely rather than written as an empty
			// array.
			if (value != null && value.size() > 0) {
				jsonGeneratorWrapper
					// Write member name
					.writeFieldName(dravivoReferenceSet.getName())

					.writeStartArray()

				// Write objects
				value.asScala.foreach { dravivoIdentifier =>
					jsonGeneratorWrapper
						// Write start object
						.writeStartObject()

						// Write ID
						.writeFieldName("id")
						.writeItem(dravivoIdentifier.toLong)

						// Write end object
						.writeEndObject()
				}

				jsonGeneratorWrapper
					.writeEndArray()
			}

		}
	}

	/**
	 * Returns the content of an object member, base64 encoded if it is a fileDocument
	 */
	private def getContent(context: IContext, dravivoObject: IDravivoObject, dravivoObjectMember: IDravivoObjectMember[_]): Any = {
		if (isFileDocumentContent(dravivoObject, dravivoObjectMember)) {
			getBase64FileContent(context, dravivoObject)
		} else {
			dravivoObjectMember.getValue(context)
		}
	}

	/**
	 * Checks if this object and member represent the contents stream. 
	 * There could be other members / subclases with contents streams, but these should not be base64 encoded.
	 */
	private def isFileDocumentContent(dravivoObject: IDravivoObject, dravivoObjectMember: IDravivoObjectMember[_]): Boolean = {
		// Only the "Contents" member of System.FileDocument or its subclasses is base64 encoded;
		// every other member is written as its plain value.
		if (component.core().isSubClassOf("System.FileDocument", dravivoObject.getType())
			&& "Contents".equals(dravivoObjectMember.getName())) {
			true
		} else {
			false
		}
	}

	/**
	 * Reads the file content, base64 encodes it and returns a string. 
	 */
	private def getBase64FileContent(context: IContext, dravivoObject: IDravivoObject): String = {
		// Without stored contents no stream is opened and the member's content is null.
		if (dravivoObject.getValue(context, "HasContents").asInstanceOf[Boolean]) {
			val inputStream = component.core.getFileDocumentContent(context, dravivoObject);

			// 1200 is 400 groups of three bytes, so a full read encodes to 1600 characters with no
			// '=' padding and consecutive chunks join into one base64 string.
			val buffer: Array[Byte] = new Array[Byte](1200); // Should be a multiple of 3
			var returnValue: String = "";
			try {
				var base64Chunk: String = "";
				var filled = 0
				var n = inputStream.read(buffer, filled, buffer.length - filled)

				while (n != -1) {
					filled += n
					if (filled == buffer.length) {
						base64Chunk = Base64Utils.encode(buffer, 0, filled);
						returnValue = returnValue + base64Chunk;
						filled = 0
					}

					n = inputStream.read(buffer, filled, buffer.length - filled)
				}
				if (filled > 0) {
					base64Chunk = Base64Utils.encode(buffer, 0, filled);
					returnValue = returnValue + base64Chunk;
				}
			} finally {
				// The file stream is closed even if reading or encoding throws.
				inputStream.close();
			}
			returnValue
		} else {
			null
		}
	}
}

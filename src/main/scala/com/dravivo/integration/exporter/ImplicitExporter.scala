/*
 * Walks a tree of export mapping elements from rootMapping and writes the matching objects and
 * attribute values through an ExportWriter. handleObjectMapping finds the objects for each object
 * mapping, either from the value passed in, by association from the parent object or from a
 * microflow, and then writes them as one object, as a list or as a null. exportObject picks the
 * best mapping for each object and recurses into its children, and value children are read from
 * attributes, optionally through a converter microflow, and formatted as strings. Implementers
 * supply the abstract fields, getPath and validate.
 */
package com.dravivo.integration.exporter

import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.value._
import com.dravivo.integration.exporter.AssociationRetriever.AssociationRetriever
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.mapping._
import com.dravivo.integration.model.exportmappings.ModelExportObjectMappingElement
import com.dravivo.integration.model.mappings._
import com.dravivo.integration.model.microflows.ModelNullValueOption
import com.dravivo.integration.model.xmlschemas.ModelXmlPrimitiveType
import com.dravivo.integration.util.CastExtensions._
import com.dravivo.integration.util.IteratorUtil._
import com.dravivo.integration.util.DravivoObjectUtil._
import com.dravivo.integration.util.DravivoValueUtil._
import com.dravivo.integration.util.ReleasableUtil._
import com.dravivo.integration.util.{DravivoValueUtil, NumericFormatter}
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import org.apache.commons.lang3.StringUtils

import scala.annotation.tailrec
import scala.jdk.CollectionConverters._
import scala.util.Using

trait ImplicitExporter extends AutoCloseable {
  self =>
  protected val logger: ILogNode
  protected val integration: InternalIntegration
  protected val context: IContext

  protected val rootMapping: ModelExportObjectMappingElement

  protected val nullValueOption: ModelNullValueOption
  protected val writer: ExportWriter
  protected val useBinaryOptimization: Boolean

  /**
   * Read while the trait initializes, so integration must already be set by then, for instance as
   * a class constructor parameter; bestMappingFinder below depends on this value too.
   */
  protected val core: InternalCore = integration.core

  protected val initialPath: Path = Path()

  private val bestMappingFinder = new BestMappingFinder(core)

  /**
   * Only the writer is closed; the retrievers and microflow results are released where they are
   * used.
   */
  override def close(): Unit = writer.close()

  protected def validate(): Unit

  protected def getPath(element: ModelMappingElement): Path

  /**
   * Starts at the root with no parent object, an empty parameter chain and an empty retriever. The
   * writer is dumped to the trace log and validated only after the whole tree has been written.
   */
  def exportObject(objectsToExport: Option[DravivoValue], shouldValidate: Boolean = false): Unit = {
    handleObjectMapping(rootMapping, None, initialPath, Vector.empty, objectsToExport, AssociationRetriever.empty)
    if (logger.isTraceEnabled) {
      logger.trace(writer.toString)
    }
    if (shouldValidate) self.validate()
  }

  /**
   * Writes the export first and then hands back the writer's content as a stream.
   */
  def exportToStream(objectsToExport: Option[DravivoValue], shouldValidate: Boolean = false) = {
    exportObject(objectsToExport, shouldValidate)
    writer.toInputStream
  }

  private def handleObjectMapping(
    objectMapping: ModelObjectMappingElement,
    parentObject: Option[IDravivoObject],
    currentPath: Path,
    microflowParameters: Vector[IDravivoObject],
    parameterObjects: Option[DravivoValue],
    retriever: AssociationRetriever
  ): Unit = {
    objectMapping.entity match {
      // A mapping without an entity has no objects of its own, so it is written around the parent
      // object, which is passed on unchanged.
      case "" => exportObject(objectMapping, parentObject, microflowParameters, parameterObjects, retriever)
      case _ => {
        val resolvedDravivoObjects = getDravivoObjects(objectMapping, parentObject, microflowParameters, parameterObjects, retriever)
        // FIND mappings keep the retriever from the level above. Every other handling builds a new
        // retriever over the objects just resolved, which child FIND mappings then use to look up
        // associations.
        val updatedRetriever = objectMapping.objectHandling match {
          case ModelObjectHandlingEnum.FIND => retriever
          case _ => AssociationRetriever(core, context, objectMapping, resolvedDravivoObjects)
        }

        resolvedDravivoObjects match {
          // Only PARAMETER handling can produce a bare ObjectValue, because asListValue wraps FIND
          // and CUSTOM results in a ListValue. Each exported object is prepended to
          // microflowParameters, so index 0 is always the innermost object.
          case Some(value: ObjectValue) =>
            val dravivoObject = value.value
            exportObject(objectMapping, Some(dravivoObject), dravivoObject +: microflowParameters, parameterObjects, updatedRetriever)
          case Some(value: ListValue) =>
            exportListOfObjects(objectMapping, value.value.asScala.toSeq, currentPath, microflowParameters, parameterObjects, updatedRetriever)
          // Covers None and any other value kind, such as an empty list for a single-occurrence
          // mapping.
          case _ => exportNull(objectMapping)
        }
      }
    }
  }

  private def withContainer(objectMapping: ModelObjectMappingElement, path: Path)(writeObject: () => Unit): Unit = {
    val nextPath = getPath(objectMapping)
    // An extra container is needed only when the mapping's own path is non-empty and is neither
    // currentPath nor a direct child of it. The container opens at the parent of that path and
    // wraps every object written in the block.
    val hasExtraStep = !nextPath.isEmpty && nextPath != path && nextPath.parentPath != path
    if (hasExtraStep) {
      val pathWithExtraStep = nextPath.parentPath
      writer.writeStartContainer(pathWithExtraStep)
      writeObject()
      writer.writeEndContainer()
    } else {
      writeObject()
    }
  }

  private def exportListOfObjects(
    objectMapping: ModelObjectMappingElement,
    dravivoObjects: Seq[IDravivoObject],
    currentPath: Path,
    microflowParameters: Vector[IDravivoObject],
    parameterObjects: Option[DravivoValue],
    retriever: AssociationRetriever
  ): Unit = {
    // A mapping whose container is not a mapping element is the top of the tree.
    val isRoot = !objectMapping.getContainer.isInstanceOf[ModelMappingElement]
    val leaveOut = dravivoObjects.isEmpty && nullValueOption == ModelNullValueOption.LEAVEOUTELEMENT
    // With LEAVEOUTELEMENT, an empty list drops a nested mapping entirely, but the root still
    // writes its container, which stays empty.
    if (isRoot || !leaveOut) {
      withContainer(objectMapping, currentPath) { () =>
        if (!leaveOut) {
          dravivoObjects.foreach { dravivoObject =>
            exportObject(objectMapping, Some(dravivoObject), dravivoObject +: microflowParameters, parameterObjects, retriever)
          }
        }
      }
    }
  }

  private def exportObject(
    objectMapping: ModelObjectMappingElement,
    dravivoObject: Option[IDravivoObject],
    microflowParameters: Vector[IDravivoObject],
    parameterObjects: Option[DravivoValue],
    retriever: AssociationRetriever
  ): Unit = {
    // If no mapping fits the object, nothing is written for it. The start and end of the object
    // always come as a pair around the children.
    val bestObjectMapping = bestMappingFinder.find(Some(objectMapping), dravivoObject)
    bestObjectMapping.foreach { bestMapping =>
      writer.writeStartObject(bestMapping)
      bestMapping.children.foreach {
        // Value children call get on the object, so they rely on a parent object existing;
        // entityless mappings reach here with their parent's object.
        case valueMapping: ModelValueMappingElement => exportValue(valueMapping, dravivoObject.get)
        case mapping: ModelObjectMappingElement =>
          // Child object mappings take the best mapping's path as their current path, which
          // withContainer compares against.
          val path = getPath(bestMapping)
          handleObjectMapping(mapping, dravivoObject, path, microflowParameters, parameterObjects, retriever)
      }
      writer.writeEndObject(bestMapping)
    }
  }

  private def exportValue(valueMapping: ModelValueMappingElement, dravivoObject: IDravivoObject): Unit =
    getValue(valueMapping, dravivoObject) match {
      case None => exportNull(valueMapping)
      case Some(value) =>
        // The checks run in this order: content first, then attributes, then anyType. Binary
        // values are written as attachments only when binary optimization is on, and everything
        // else is written as a plain element value.
        if (valueMapping.isContent) {
          writer.writeValue(value)
        } else if (valueMapping.isXmlAttribute) {
          writer.writeAttribute(valueMapping, value)
        } else if (valueMapping.xmlPrimitiveType == ModelXmlPrimitiveType.ANYTYPE) {
          writer.writeAnyTypeValue(valueMapping, value)
        } else if (valueMapping.xmlPrimitiveType == ModelXmlPrimitiveType.BINARY && useBinaryOptimization) {
          writer.writeAttachment(valueMapping, value)
        } else {
          writer.writeValue(valueMapping, value)
        }
    }

  private def exportNull(mapping: ModelMappingElement): Unit = {
    mapping.elementType match {
      case ModelElementType.CHOICE => handleNullChoiceMapping(mapping.asInstanceOf[ModelObjectMappingElement])
      case ModelElementType.INHERITANCE => handleNullInheritanceMapping(mapping.asInstanceOf[ModelObjectMappingElement])
      // Optional writes nothing, nillable writes an explicit null and required throws.
      case _ => (Optionality(nullValueOption, mapping): @unchecked) match {
        case IsOptional =>
        case IsNillable => writer.writeNull(mapping)
        case IsRequired => throwNullNotAllowed(mapping)
      }
    }
  }

  /**
   * Never returns normally. For value mappings the message adds the attribute name to the full
   * path.
   */
  private def throwNullNotAllowed(mapping: ModelMappingElement): Unit = {
    val path = getPath(mapping).fullPath
    val details = mapping match {
      case m: ModelValueMappingElement => s"$path attribute: ${m.attribute}"
      case _ => path
    }
    throw new com.dravivo.systemwideinterfaces.DravivoRuntimeException("Exporting an empty object is not allowed when element is neither optional nor nillable (" + details + ")")
  }

  private def handleNullChoiceMapping(mapping: ModelObjectMappingElement) =
    // An optional choice needs no output. For a required choice, optionality comes from its
    // options: any optional option means nothing is written, while a nillable option throws
    // because null choices are not supported.
    if(mapping.minOccurs != 0) {
      val mappingElements = mapping.children
      val hasOptionalChild = mappingElements.exists(_.minOccurs == 0)
      val hasNillableChild = mappingElements.exists(_.nillable)
      val path = getPath(mapping).fullPath
      (Optionality(nullValueOption, hasOptionalChild, hasNillableChild): @unchecked) match {
        case IsOptional => // nop
        case IsNillable => throw new com.dravivo.systemwideinterfaces.DravivoRuntimeException("Exporting an empty object is not supported when choice option element is nillable (" + path + ")")
        case IsRequired => throw new com.dravivo.systemwideinterfaces.DravivoRuntimeException("Exporting an empty object is not allowed when choice option element is neither optional nor nillable (" + path + ")")
      }
    }

  private def handleNullInheritanceMapping(mapping: ModelObjectMappingElement) = {
    // The best mapping is picked without an object, so the null is written or reported against
    // that mapping. If none is found, nothing is written and nothing is thrown.
    val bestObjectMapping = bestMappingFinder.find(Some(mapping), None)
    (Optionality(nullValueOption, mapping): @unchecked) match {
      case IsOptional => // nop
      case IsNillable => bestObjectMapping.foreach(writer.writeNull)
      case IsRequired => bestObjectMapping.foreach { bestMapping =>
        val path = getPath(bestMapping).fullPath
        throw new com.dravivo.systemwideinterfaces.DravivoRuntimeException("Exporting an empty object is not allowed when element is neither optional nor nillable (" + path + ")")
      }
    }
  }

  protected def getValue(valueMapping: ModelValueMappingElement, dravivoObject: IDravivoObject): Option[String] = {
    val attributeName = com.dravivo.util.paths.AttributePath.attributeName(valueMapping.attribute)

    (valueMapping.converter: @unchecked) match {
      // An empty converter reads the attribute directly; any other value names the converter
      // microflow.
      case "" => getValueByDravivoObject(valueMapping, dravivoObject, attributeName)
      case _ => getValueByMicroflow(valueMapping, dravivoObject, attributeName)
    }
  }

  private def getValueByMicroflow(valueMapping: ModelValueMappingElement, dravivoObject: IDravivoObject, attributeName: String) =
    // Using.resource releases the attribute content after the block, even if the microflow throws.
    Using.resource(dravivoObject.getContent(core, context, attributeName)) { attributeValue =>
      val microflowParameterTypesByName = core.getInputParameters(valueMapping.converter).asScala
      // The raw content is bound to the converter's first declared input parameter. keys.head
      // throws if the converter declares no parameters.
      val microflowParameters = Map(microflowParameterTypesByName.keys.head -> attributeValue)
      Using.resource(integration.executeMicroflow(context, valueMapping.converter, microflowParameters, withTransaction = false).get) { result =>
        // Only a primitive result becomes a string. Any other result gives None, which exportValue
        // treats as null.
        result.collectFirst {
          case value: PrimitiveValue => getValueString(valueMapping, value)
        }
      }
    }

  private def getValueByDravivoObject(valueMapping: ModelValueMappingElement, dravivoObject: IDravivoObject, attributeName: String) =
    Using.resource(dravivoObject.getContent(core, context, attributeName)) {
      // Missing content maps to None and follows the null path in exportValue.
      _.map(getValueString(valueMapping, _))
    }

  private def getValueString(mapping: ModelValueMappingElement, value: PrimitiveValue): String = value match {
    case value: DecimalValue =>
      // For FLOAT, the decimal is first narrowed to a Float and rebuilt from its string, so it
      // keeps only float precision: 1.23456789 becomes 1.2345679 before fraction digits, total
      // digits and the integration's rounding mode are applied.
      val decimal: java.math.BigDecimal = if (mapping.xmlPrimitiveType == ModelXmlPrimitiveType.FLOAT) new java.math.BigDecimal(value.value().floatValue().toString) else value.value()
      NumericFormatter.formatDecimal(decimal, mapping.fractionDigits, mapping.totalDigits, integration.roundingMode)
    case value: DateTimeValue => DravivoValueUtil.formatDateTime(value, mapping.xmlPrimitiveType)
    case value => value.mkString()
  }

  private def getDravivoObjects(
    objectMapping: ModelObjectMappingElement,
    parentObject: Option[IDravivoObject],
    microflowParameters: Vector[IDravivoObject],
    parameterObjects: Option[DravivoValue],
    retriever: AssociationRetriever
  ): Option[DravivoValue] =
    // PARAMETER uses the value handed in. FIND needs a parent object and gives None without one.
    // CUSTOM gives None when no microflow is set, and any other handling throws
    // NotImplementedError.
    objectMapping.objectHandling match {
      case ModelObjectHandlingEnum.PARAMETER => parameterObjects
      case ModelObjectHandlingEnum.FIND => parentObject.flatMap(getObjectsByAssociation(objectMapping, _, retriever))
      case ModelObjectHandlingEnum.CUSTOM => objectMapping.mappingMicroflowCall.microflow.flatMap(getObjectsByMicroflow(_, objectMapping, microflowParameters))
      case _ => throw new NotImplementedError
    }

  private def getObjectsByAssociation(objectMapping: ModelObjectMappingElement, parentObject: IDravivoObject, retriever: AssociationRetriever): Option[ListValue] = {
    asDravivoValue(objectMapping)(retriever(objectMapping)(parentObject))
  }

  private def getObjectsByMicroflow(microflow: String, objectMapping: ModelObjectMappingElement, parameters: Vector[IDravivoObject]): Option[ListValue] = {
    // Each microflow parameter is taken from the chain of enclosing objects, named by the part of
    // the parameter after its last dot.
    val microflowParameters = objectMapping.mappingMicroflowCall.parameterMappings.toBreakoutMap { parameterMapping =>
      val currentLevelOfParent = parameterMapping.levelOfParent
      val actualLevelOfParent = getActualParentLevel(Some(objectMapping), currentLevelOfParent, currentLevelOfParent)
      val parameterName = StringUtils.substringAfterLast(parameterMapping.parameter, ".")
      // Example: levelOfParent 2, with this mapping having an entity inside an entityless wrapper.
      // The level drops to 1 at the wrapper, so parameters(0), the nearest enclosing object, is
      // used. Entityless wrappers never push an object onto the chain, which is why the level is
      // lowered for them.
      parameterName -> ObjectValue(parameters.apply(actualLevelOfParent - 1)).toOption
    }
    asListValue(objectMapping)(integration.executeMicroflow(context, microflow, microflowParameters, withTransaction = false).get)
  }

  private def asDravivoValue(objectMapping: ModelObjectMappingElement)(associatedObjects: List[IDravivoObject]): Option[ListValue] =
    asListValue(objectMapping)(Some(ListValue(associatedObjects)))

  private def asListValue(objectMapping: ModelObjectMappingElement)(returnValue: Option[DravivoValue]): Option[ListValue] = {
    // A maxOccurs of -1 means unbounded.
    val isMany = objectMapping.maxOccurs == -1 || objectMapping.maxOccurs > 1
    // A single object becomes a one-element list. An empty list is kept only for repeating
    // mappings, so for a mapping with maxOccurs 1 it becomes None and goes down the null path; any
    // other value kind also gives None.
    returnValue collect {
      case value: ObjectValue => ListValue(List(value.value))
      case value: ListValue if isMany || !value.value.isEmpty => value
    }
  }

  // Walks up at most `count` containers; every mapping without an entity lowers the parent level by one
  @tailrec private def getActualParentLevel(objectMapping: Option[ModelObjectMappingElement], currentLevelOfParent: Int, count: Int): Int =
    objectMapping match {
      // The mapping passed first is always counted as one step, so levelOfParent steps cover the
      // mapping itself and its containers. The walk also ends when there is no further object
      // container.
      case _ if count <= 0 => currentLevelOfParent
      case None => currentLevelOfParent
      case Some(o) => {
        val levelOfParent = if (o.entity == "") currentLevelOfParent - 1 else currentLevelOfParent
        getActualParentLevel(o.getContainer.as[ModelObjectMappingElement], levelOfParent, count - 1)
      }
    }
}

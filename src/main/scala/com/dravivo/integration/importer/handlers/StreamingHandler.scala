package com.dravivo.integration.importer.handlers

import com.dravivo.basis.action.{Context, user}
import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.value.{DravivoValue, ObjectValue, PrimitiveValue}
import com.dravivo.integration.importer.json.JsonImportMappingSchema
import com.dravivo.integration.importer.mapping.{ObjectElement, ValueElement}
import com.dravivo.integration.importer.{ImportParameter, KeyNotFoundException}
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.mapping.{KnownPaths, Path}
import com.dravivo.integration.model.QName
import com.dravivo.integration.model.importmappings.ModelImportMapping
import com.dravivo.integration.model.mappings._
import com.dravivo.integration.model.microflows.ModelContentType
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import org.apache.commons.lang3.StringEscapeUtils

import scala.collection.mutable
import scala.jdk.CollectionConverters._

/**
 * The elements of an import mapping by the full path they are read at: the XML path or the JSON
 * path, by content type.
 */
class MappingCache(mapping: ModelImportMapping, contentType: ModelContentType) {
  val objectElements: mutable.Map[String, ObjectElement] = mutable.Map.empty
  /**
   * Each value element with the object element it belongs to.
   */
  val valueElements: mutable.Map[String, (ValueElement, ObjectElement)] = mutable.Map.empty
  /**
   * Keyed by paths without a type; filled from the mapping paths whose last step has a type.
   */
  val defaultTypesByElementPath: mutable.Map[Path, QName] = mutable.Map.empty

  private def path(element: ModelMappingElement): Path =
    Path.fromFullPath(if (contentType == ModelContentType.JSON) element.getJsonPath else element.getXmlPath)

  /**
   * A JSON path is looked up without a leading array, so the objects of a root array map as the
   * root object does.
   */
  def key(path: Path): String =
    if (contentType == ModelContentType.JSON) JsonImportMappingSchema.ignoreArray(path.fullPath) else path.fullPath

  private def store(element: ModelMappingElement, parent: Option[ObjectElement]): Unit = element match {
    case o: ModelObjectMappingElement =>
      // Choice and inheritance elements are not objects themselves; their children are.
      val objectElement =
        if (o.elementType == ModelElementType.CHOICE || o.elementType == ModelElementType.INHERITANCE) parent
        else {
          val p = path(o)
          addDefaultType(p)
          val e = new ObjectElement(p, o.minOccurs != 0, o.entity, o.association, o.objectHandling, o.objectHandlingBackup,
            Option(o.mappingMicroflowCall), parent.isEmpty)
          // The first object element at a path wins.
          Some(objectElements.getOrElseUpdate(key(p), e))
        }
      o.children.foreach(store(_, objectElement))
    case v: ModelValueMappingElement =>
      parent.foreach { container =>
        val p = path(v)
        addDefaultType(p)
        val e = new ValueElement(p, v.minOccurs != 0, com.dravivo.util.paths.AttributePath.attributeName(v.attribute),
          v.isKey, v.converter, v.isContent)
        container.valueElements :+= e
        if (!v.isContent) valueElements.put(key(p), e -> container)
      }
  }

  private def addDefaultType(p: Path): Unit =
    p.`type`.foreach(t => defaultTypesByElementPath.put(Path.fromFullPath(p.fullPath.substring(0, p.fullPath.lastIndexOf(Path.typeSplitter))), t))

  mapping.rootMappingElements.foreach(store(_, None))
}

/**
 * Turns the start and end of the elements of a parsed input into objects: an object is found by
 * its keys (among the objects of this import first, then among the committed ones), created or got
 * from a microflow; then its values and the association to its parent are set. Objects are
 * committed in batches; the root objects are the results, and endObject answers true when their
 * number reaches the limit.
 */
class StreamingHandler(integration: InternalIntegration, iContext: IContext, logger: ILogNode, parameter: ImportParameter,
                       contentType: ModelContentType) extends ObjectStorerState {
  val core: InternalCore = integration.core
  val context: Context = user.toContext(iContext)

  val mappingCache = new MappingCache(parameter.mapping, contentType)

  private val batchSize = 100

  private class ObjectInfo(val element: ObjectElement, val parent: Option[ObjectInfo]) {
    val values: mutable.LinkedHashMap[ValueElement, Option[String]] = mutable.LinkedHashMap.empty
    var dravivoObject: Option[IDravivoObject] = None
    var resolved = false
  }

  private var stack: List[ObjectInfo] = Nil
  private val created = mutable.ArrayBuffer.empty[(String, IDravivoObject)]
  private val changed = mutable.LinkedHashMap.empty[IDravivoObject, String]
  private val results = mutable.ArrayBuffer.empty[IDravivoObject]

  private val parameterObject: Option[IDravivoObject] = parameter.mappingParameter.flatMap(DravivoValue.toObject)
  private val parameterValue: Option[String] = parameter.mappingParameter.collect { case p: PrimitiveValue => p.mkString() }

  def startObject(path: Path): Unit = mappingCache.objectElements.get(mappingCache.key(path)).foreach { element =>
    // The values of the parent came before this child, so the parent is got now, for the child to
    // be linked to it.
    stack.headOption.filterNot(_.resolved).foreach(resolve)
    val info = new ObjectInfo(element, stack.headOption)
    element.parameterValueElement.foreach(info.values.put(_, parameterValue))
    stack ::= info
  }

  def addElementValue(path: Path, value: Option[String]): Unit = mappingCache.valueElements.get(mappingCache.key(path)).foreach {
    case (valueElement, objectElement) =>
      stack.find(_.element eq objectElement).foreach(_.values.put(valueElement, value))
  }

  def endObject(path: Path, content: Option[String], isNil: Boolean = false): Boolean = {
    addElementValue(path, if (isNil) None else content)
    stack match {
      case info :: rest if mappingCache.key(info.element.path) == mappingCache.key(path) =>
        info.element.contentValueElement.foreach(info.values.put(_, if (isNil) None else content))
        if (!info.resolved) resolve(info)
        info.dravivoObject.foreach { o =>
          setValues(info, o)
          setAssociation(info, o)
        }
        stack = rest
        possiblyCommitBatches()
        if (info.element.isReturnType) {
          info.dravivoObject.foreach(results += _)
          parameter.limit > 0 && results.size >= parameter.limit
        } else false
      case _ => false
    }
  }

  def finish(): Unit = {
    commit(created.map(_._2).toList ++ changed.keys)
    created.clear()
    changed.clear()
  }

  def getResults: List[IDravivoObject] = results.toList

  private def commit(objects: List[IDravivoObject]): Unit =
    if (objects.nonEmpty) core.commitWithoutEvents(context, objects.asJava)

  /**
   * Objects are committed once more than a batch of them waits.
   */
  private def possiblyCommitBatches(): Unit =
    if (created.size + changed.size > batchSize) {
      val open = stack.flatMap(_.dravivoObject)
      def isOpen(o: IDravivoObject): Boolean = open.exists(_ eq o)
      commit(created.map(_._2).filterNot(isOpen).toList ++ changed.keys.filterNot(isOpen))
      created.filterInPlace { case (_, o) => isOpen(o) }
      changed.filterInPlace { case (o, _) => isOpen(o) }
    }

  private def resolve(info: ObjectInfo): Unit = {
    info.resolved = true
    // Below a parent that was neither found nor created, nothing is got.
    if (info.parent.forall(_.dravivoObject.isDefined)) {
      val element = info.element
      val found = element.objectHandling match {
        case ModelObjectHandlingEnum.CREATE => Some(createObject(element))
        case ModelObjectHandlingEnum.FIND => find(info).map { o => changed.put(o, element.path.fullPath); o }
        case ModelObjectHandlingEnum.CUSTOM => fromMicroflow(info)
        case ModelObjectHandlingEnum.PARAMETER => parameterObject
      }
      info.dravivoObject = found.orElse {
        if (element.objectHandling == ModelObjectHandlingEnum.CREATE) None
        else parameter.objectHandlingBackup.getOrElse(element.objectHandlingBackup) match {
          case ModelObjectHandlingBackupEnum.CREATE => Some(createObject(element))
          case ModelObjectHandlingBackupEnum.IGNORE => None
          case ModelObjectHandlingBackupEnum.ERROR =>
            throw KeyNotFoundException(s"Could not find object of type '${element.entity}'", element)
        }
      }
    }
  }

  private def createObject(element: ObjectElement): IDravivoObject = {
    val o = create(element.entity)
    created += element.path.fullPath -> o
    o
  }

  private def keyValues(info: ObjectInfo): Vector[(ValueElement, Option[String])] =
    info.element.keys.map(k => k -> info.values.get(k).flatten)

  private def parse(entity: String, attribute: String, value: String): AnyRef =
    RawDataHandler.parseValueFromString(core.createDataType(entity, attribute), value)

  private def find(info: ObjectInfo): Option[IDravivoObject] = {
    val entity = info.element.entity
    val keys = keyValues(info)
    val inMemory = (created.collect { case (p, o) if p == info.element.path.fullPath => o } ++
      changed.collect { case (o, p) if p == info.element.path.fullPath => o }).find { o =>
      keys.forall { case (k, v) => v.exists(value => o.getValue(context, k.attribute) == parse(entity, k.attribute, value)) }
    }
    inMemory.orElse(if (core.getMetaObject(entity).isPersistable) findInDatabase(entity, keys) else None)
  }

  private def findInDatabase(entity: String, keys: Vector[(ValueElement, Option[String])]): Option[IDravivoObject] = {
    val query = s"//%s[${keys.map(_ => "%s='%s'").mkString(" and ")}]"
    val args = entity +: keys.flatMap { case (k, v) =>
      val value = v.getOrElse(throw new DravivoRuntimeException(s"Error while importing, key value for '${k.attribute}' should not be null."))
      Seq(k.attribute, RawDataHandler.getXPathValue(integration, entity, k.attribute, value) match {
        case number: Number => String.valueOf(number)
        case other => StringEscapeUtils.escapeXml11(String.valueOf(other))
      })
    }
    core.retrieveXPathQueryEscaped(context, query, args: _*).asScala.toList match {
      case Nil => None
      case o :: Nil => Some(o)
      case _ => throw new DravivoRuntimeException(s"Found more than one object for query $query with arguments ${args.mkString(", ")}")
    }
  }

  /**
   * Runs the microflow of a CUSTOM element with its parameters: the import's parameter, the parent
   * object or a value of the input parsed to the parameter's type.
   */
  private def fromMicroflow(info: ObjectInfo): Option[IDravivoObject] =
    info.element.microflowCall.flatMap(call => call.microflow.map(_ -> call)).flatMap { case (microflow, call) =>
      val types = core.getInputParameters(microflow).asScala
      val arguments = call.parameterMappings.map { m =>
        val name = m.parameter.substring(m.parameter.lastIndexOf('.') + 1)
        val value: Option[DravivoValue] = m.getValueElementPath match {
          case p if p == KnownPaths.`(parameter)`.fullPath => parameter.mappingParameter
          case p if p == KnownPaths.`(parent)`.fullPath => info.parent.flatMap(_.dravivoObject).map(ObjectValue(_))
          case p => info.values.collectFirst { case (v, Some(content)) if v.path.fullPath == p => content }
            .flatMap(content => PrimitiveValue(RawDataHandler.parseValueFromString(types(name), content)))
        }
        name -> value
      }.toMap
      integration.executeMicroflow(context, microflow, arguments, withTransaction = false).get.flatMap(DravivoValue.toObject)
    }.map { o =>
      if (o.isNew) created += info.element.path.fullPath -> o else changed.put(o, info.element.path.fullPath)
      o
    }

  /**
   * A value without an attribute, or not in the input, leaves the member as it is; a converter
   * microflow gets the value parsed to each of its parameters and gives the member's value.
   */
  private def setValues(info: ObjectInfo, o: IDravivoObject): Unit =
    info.values.foreach {
      case (v, value) if v.attribute.nonEmpty =>
        val memberValue = value.map { content =>
          if (v.converter.isEmpty) parse(o.getType, v.attribute, content)
          else {
            val arguments = core.getInputParameters(v.converter).asScala.map { case (name, dataType) =>
              name -> PrimitiveValue(RawDataHandler.parseValueFromString(dataType, content))
            }.toMap
            integration.executeMicroflow(context, v.converter, arguments, withTransaction = false).get.map(_.javaValue).orNull
          }
        }
        try o.setValue(context, v.attribute, memberValue.orNull)
        catch {
          case e: RuntimeException =>
            val message = s"A problem occurred parsing attribute '${v.attribute}' of object of type '${o.getType}'. The value was '${value.orNull}'."
            logger.warn(message, e)
            throw new DravivoRuntimeException(message, e)
        }
      case _ =>
    }

  /**
   * Links the object to the object of its parent element, or a root object to the import's
   * parameter object; the object on the association's parent side holds the reference.
   */
  private def setAssociation(info: ObjectInfo, o: IDravivoObject): Unit =
    if (info.element.association.nonEmpty) {
      val parent = if (info.element.isReturnType) parameterObject else info.parent.flatMap(_.dravivoObject)
      parent.foreach { p =>
        val association = core.getMetaAssociation(info.element.association)
        val (owner, other) = if (core.isSubClassOf(association.getParent.getName, o.getType)) (o, p) else (p, o)
        if (association.getType == IMetaAssociation.AssociationType.REFERENCE) owner.setValue(context, association.getName, other.getId)
        else owner.setValue(context, association.getName,
          (owner.getValue(context, association.getName).asInstanceOf[java.util.List[AnyRef]].asScala :+ other.getId).asJava)
        if (info.element.isReturnType && !created.exists(_._2 eq p)) changed.put(p, "")
      }
    }
}

// Host stand-in: the domain model as model elements: entities with their attributes and sources,
// associations and attribute types. They are read from the "domainModel" of each module of the app
// model; an entity's "source", an attribute's "value" and an association's "source" are elements
// built through the model classes of their "$Type" (see README, "Host stand-in").
package com.dravivo.model.domainmodels

import java.nio.charset.StandardCharsets
import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelLoader}
import com.fasterxml.jackson.databind.JsonNode

import scala.jdk.CollectionConverters._

/** Where an entity's data comes from; none for a persistable entity. */
trait ModelEntitySource extends ModelElement
/** What an attribute's value is: stored, or mapped to a remote property. */
trait ModelAttributeValue extends ModelElement
trait ModelAssociationSource extends ModelElement

class ModelEntity(val qualifiedName: String, attributes: => Seq[ModelAttribute], source: ModelEntitySource) {
  def getQualifiedName: String = qualifiedName
  def getAttributes: java.util.List[ModelAttribute] = attributes.asJava
  def getSource: ModelEntitySource = source
  def getDataStorageGuid: UUID = UUID.nameUUIDFromBytes(qualifiedName.getBytes(StandardCharsets.UTF_8))
}

class ModelAttribute(val name: String, val `type`: ModelAttributeType, val value: ModelAttributeValue)

class ModelAssociation(val qualifiedName: String, val parent: ModelEntity, val child: ModelEntity, val source: ModelAssociationSource)

abstract class ModelAttributeType(val id: UUID, val container: LazyContainer) extends ModelElement
class ModelLongAttributeType(id: UUID, container: LazyContainer) extends ModelAttributeType(id, container)
class ModelIntegerAttributeType(id: UUID, container: LazyContainer) extends ModelAttributeType(id, container)
class ModelBooleanAttributeType(id: UUID, container: LazyContainer) extends ModelAttributeType(id, container)
class ModelDecimalAttributeType(id: UUID, container: LazyContainer) extends ModelAttributeType(id, container)
class ModelDateTimeAttributeType(id: UUID, container: LazyContainer) extends ModelAttributeType(id, container)
class ModelBinaryAttributeType(id: UUID, container: LazyContainer) extends ModelAttributeType(id, container)
class ModelStringAttributeType(id: UUID, container: LazyContainer, len: Int) extends ModelAttributeType(id, container) {
  def length(): Int = len
}

object ModelLongAttributeType { def apply(id: UUID, c: LazyContainer, d: ModelData) = new ModelLongAttributeType(id, c) }
object ModelIntegerAttributeType { def apply(id: UUID, c: LazyContainer, d: ModelData) = new ModelIntegerAttributeType(id, c) }
object ModelBooleanAttributeType { def apply(id: UUID, c: LazyContainer, d: ModelData) = new ModelBooleanAttributeType(id, c) }
object ModelDecimalAttributeType { def apply(id: UUID, c: LazyContainer, d: ModelData) = new ModelDecimalAttributeType(id, c) }
object ModelStringAttributeType { def apply(id: UUID, c: LazyContainer, d: ModelData) = new ModelStringAttributeType(id, c, 0) }

object DomainModels {
  /** The model type names of the attribute types, for the model loader. */
  val types: Map[String, Class[_]] = Map(
    "DomainModels$LongAttributeType" -> classOf[ModelLongAttributeType],
    "DomainModels$IntegerAttributeType" -> classOf[ModelIntegerAttributeType],
    "DomainModels$BooleanAttributeType" -> classOf[ModelBooleanAttributeType],
    "DomainModels$DecimalAttributeType" -> classOf[ModelDecimalAttributeType],
    "DomainModels$StringAttributeType" -> classOf[ModelStringAttributeType])

  private def attributeType(name: String, id: UUID): ModelAttributeType = name match {
    case "Long" | "AutoNumber" => new ModelLongAttributeType(id, null)
    case "Integer" => new ModelIntegerAttributeType(id, null)
    case "Boolean" => new ModelBooleanAttributeType(id, null)
    case "Decimal" => new ModelDecimalAttributeType(id, null)
    case "DateTime" => new ModelDateTimeAttributeType(id, null)
    case "Binary" => new ModelBinaryAttributeType(id, null)
    case _ => new ModelStringAttributeType(id, null, 0)
  }

  /** The entities and associations of the app model's modules, by qualified name. */
  def read(app: JsonNode, loader: ModelLoader): (Map[String, ModelEntity], Map[String, ModelAssociation]) = {
    def uuid(s: String) = UUID.nameUUIDFromBytes(s.getBytes(StandardCharsets.UTF_8))
    def element[T](node: JsonNode, clazz: Class[T], path: String): T =
      if (node == null || node.isNull) null.asInstanceOf[T] else loader.element(node, clazz, LazyContainer(null), path).asInstanceOf[T]
    val modules = app.path("modules").elements().asScala.toSeq
    val entities = modules.flatMap { m =>
      val module = m.path("name").asText()
      m.path("domainModel").path("entities").elements().asScala.map { e =>
        val name = module + "." + e.path("name").asText()
        lazy val attributes = e.path("attributes").elements().asScala.toSeq.map { a =>
          val path = name + "." + a.path("name").asText()
          new ModelAttribute(a.path("name").asText(), attributeType(a.path("type").asText(), uuid(path)),
            element(a.get("value"), classOf[ModelAttributeValue], path))
        }
        name -> new ModelEntity(name, attributes, element(e.get("source"), classOf[ModelEntitySource], name))
      }
    }.toMap
    val associations = modules.flatMap { m =>
      val module = m.path("name").asText()
      def qualify(n: String) = if (n.contains('.')) n else module + "." + n
      m.path("domainModel").path("associations").elements().asScala.map { a =>
        val name = qualify(a.path("name").asText())
        name -> new ModelAssociation(name, entities(qualify(a.path("parent").asText())), entities(qualify(a.path("child").asText())),
          element(a.get("source"), classOf[ModelAssociationSource], name))
      }
    }.toMap
    (entities, associations)
  }
}

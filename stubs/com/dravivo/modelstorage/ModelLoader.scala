// Host stand-in: reads the app model from a JSON file and builds each element through the
// project's own model classes: the companion apply(id, container, data) of the case-class model, or
// the (id, container) constructor and the @ModelProperty fields of the older style. Each element
// names its type in "$Type", looked up in the type table that the components register.
package com.dravivo.modelstorage

import java.io.File
import java.lang.reflect.{Field, Modifier, ParameterizedType, Type}
import java.nio.charset.StandardCharsets
import java.util.UUID

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.fasterxml.jackson.databind.node.ObjectNode
import com.dravivo.model.projects.{ModelDocument, ModelModule}

import scala.jdk.CollectionConverters._

class ModelLoader(types: collection.Map[String, Class[_]]) {

  def load(file: File): Seq[ModelModule] = load(new ObjectMapper().readTree(file))

  def load(root: JsonNode): Seq[ModelModule] =
    root.path("modules").elements().asScala.toList.map { m =>
      val name = m.path("name").asText()
      lazy val module: ModelModule = new ModelModule(idOf(m, name), name,
        m.path("documents").elements().asScala.toList.map(d =>
          element(d, classOf[ModelDocument], LazyContainer(module), name).asInstanceOf[ModelDocument]))
      module.documents
      module
    }

  private def idOf(node: JsonNode, path: String): UUID =
    if (node.hasNonNull("$ID")) UUID.fromString(node.get("$ID").asText())
    else UUID.nameUUIDFromBytes(path.getBytes(StandardCharsets.UTF_8))

  private def typeOf(node: JsonNode, target: Class[_]): Class[_] =
    Option(node.get("$Type")).map(_.asText()).map(t =>
      types.getOrElse(t, throw new IllegalArgumentException(s"Unknown model type '$t'"))
    ).getOrElse(target)

  /** Builds one element; a document's qualified name is its module's name and its own. */
  def element(node: JsonNode, target: Class[_], container: LazyContainer, path: String): ModelElement = {
    val clazz = typeOf(node, target)
    val props = node.asInstanceOf[ObjectNode].deepCopy()
    val ownPath = path + "." + Option(node.get("Name")).map(_.asText()).getOrElse(clazz.getSimpleName)
    if (classOf[ModelDocument].isAssignableFrom(clazz) && !node.has("QualifiedName"))
      props.put("QualifiedName", path + "." + node.path("Name").asText())
    var self: ModelElement = null
    val selfContainer = LazyContainer(self)
    val id = idOf(node, ownPath)
    companionApply(clazz) match {
      case Some((companion, apply)) =>
        val ctor = clazz.getConstructors.maxBy(_.getParameterCount)
        val values = ctor.getParameters.toSeq.zip(ctor.getGenericParameterTypes).flatMap { case (p, t) =>
          Option(p.getAnnotation(classOf[ModelProperty])).map(a =>
            a.name -> value(props.get(a.name), t, a.elementType, selfContainer, ownPath))
        }.toMap
        self = apply.invoke(companion, id, container, new ModelData(values)).asInstanceOf[ModelElement]
      case None =>
        val ctor = clazz.getConstructor(classOf[UUID], classOf[ModelElement])
        self = ctor.newInstance(id, container.get).asInstanceOf[ModelElement]
        if (container.get == null) {
          // The parent is still being built: the element finds it through the loader's container.
          val field = classOf[ModelElementImpl].getDeclaredField("container")
          field.setAccessible(true)
          field.set(self, container)
        }
        for (f <- fields(clazz); a = f.getAnnotation(classOf[ModelProperty]) if props.has(a.name)) {
          f.setAccessible(true)
          f.set(self, value(props.get(a.name), f.getGenericType, a.elementType, selfContainer, ownPath))
        }
    }
    self
  }

  private def fields(clazz: Class[_]): Seq[Field] =
    Iterator.iterate[Class[_]](clazz)(_.getSuperclass).takeWhile(_ != null)
      .flatMap(_.getDeclaredFields).filter(_.isAnnotationPresent(classOf[ModelProperty])).toSeq

  private def companionApply(clazz: Class[_]) =
    if (Modifier.isAbstract(clazz.getModifiers)) None
    else scala.util.Try(Class.forName(clazz.getName + "$", true, clazz.getClassLoader)).toOption.flatMap { c =>
      c.getMethods.find(m => m.getName == "apply" && (m.getParameterTypes sameElements
        Array(classOf[UUID], classOf[LazyContainer], classOf[ModelData]))).map(c.getField("MODULE$").get(null) -> _)
    }

  private def raw(t: Type): Class[_] = t match {
    case c: Class[_] => c
    case p: ParameterizedType => raw(p.getRawType)
    case _ => classOf[Object]
  }

  private def argument(t: Type, elementType: Class[_]): Type = t match {
    case p: ParameterizedType if raw(p.getActualTypeArguments.head) != classOf[Object] => p.getActualTypeArguments.head
    case _ => elementType
  }

  /** Converts a property to the type that its field or constructor parameter declares. */
  def value(node: JsonNode, t: Type, elementType: Class[_], container: LazyContainer, path: String): Any = {
    val c = raw(t)
    val absent = node == null || node.isNull
    if (c == classOf[Option[_]]) {
      if (absent) None else Some(value(node, argument(t, elementType), elementType, container, path))
    } else if (classOf[scala.collection.Seq[_]].isAssignableFrom(c) || c == classOf[java.util.List[_]]) {
      val items = if (absent) Vector.empty
        else node.elements().asScala.toVector.map(value(_, argument(t, elementType), elementType, container, path))
      if (c == classOf[java.util.List[_]]) new java.util.ArrayList[Any](items.asJava) else items
    } else if (c == classOf[Boolean] || c == classOf[java.lang.Boolean]) !absent && node.asBoolean()
    else if (c == classOf[Int] || c == classOf[Integer]) if (absent) 0 else node.asInt()
    else if (c == classOf[Long] || c == classOf[java.lang.Long]) if (absent) 0L else node.asLong()
    else if (c == classOf[Double] || c == classOf[java.lang.Double]) if (absent) 0d else node.asDouble()
    else if (absent) null
    else if (c == classOf[String]) node.asText()
    else if (c.isEnum) c.getEnumConstants.find(e => e.toString == node.asText() || e.asInstanceOf[Enum[_]].name == node.asText() ||
        scala.util.Try(e.getClass.getMethod("stringValue").invoke(e) == node.asText()).getOrElse(false))
      .getOrElse(throw new IllegalArgumentException(s"No ${c.getSimpleName} '${node.asText()}' at $path"))
    else if (node.isObject) element(node, c, container, path)
    else if (node.isNumber) node.numberValue()
    else if (node.isBoolean) node.asBoolean()
    else node.asText()
  }
}

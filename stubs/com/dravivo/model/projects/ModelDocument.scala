// Host stand-in: modules and documents of the host's app model (see README, "Host stand-in").
package com.dravivo.model.projects

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelElement}

import scala.jdk.CollectionConverters._
import scala.reflect.ClassTag

trait ModelDocument extends ModelElement {
  def name: String

  def qualifiedName: String

  def getName: String = name

  def getQualifiedName: String = qualifiedName

  def getModule: ModelModule = Iterator.iterate(getContainer)(_.getContainer).collectFirst {
    case module: ModelModule => module
    case null => null
  }.orNull
}

class ModelModule(val id: UUID, val name: String, documentList: => Seq[ModelDocument]) extends ModelElement {
  val container: LazyContainer = null
  lazy val documents: Seq[ModelDocument] = documentList

  def getName: String = name

  def getAllDocuments: java.util.List[ModelDocument] = documents.asJava

  def getDocuments[T](clazz: Class[T]): java.util.List[T] =
    documents.collect { case d if clazz.isInstance(d) => clazz.cast(d) }.asJava

  def documentsOf[T](implicit tag: ClassTag[T]): Seq[T] = documents.collect { case d: T => d }
}
